// Implementation behind the stand-ins for CDT's IUserVarSupplier and ICdtVariableManager: workspace variables kept in the stub bundle's instance preferences.
package com.fenvavio.stubs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class CdtVariables implements IUserVarSupplier, ICdtVariableManager {
	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?\\}"); //$NON-NLS-1$
	private Store workspace;

	private record Variable(String name, int type, String value) implements ICdtVariable {
		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getStringValue() {
			return value;
		}
	}

	private static final class Store implements IStorableCdtVariables {
		final Map<String, Variable> map = new LinkedHashMap<>();

		@Override
		public ICdtVariable[] getMacros() {
			return map.values().toArray(new ICdtVariable[0]);
		}

		@Override
		public ICdtVariable createMacro(String name, int type, String value) {
			Variable variable = new Variable(name, type, value);
			map.put(name, variable);
			return variable;
		}
	}

	/** Key: variable name, value: "type,value". */
	private static Preferences node() {
		return InstanceScope.INSTANCE.getNode("com.fenvavio.stubs").node("workspaceVariables"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private synchronized Store workspace() {
		if (workspace == null) {
			workspace = new Store();
			try {
				Preferences node = node();
				for (String name : node.keys()) {
					String[] typeValue = node.get(name, "").split(",", 2); //$NON-NLS-1$ //$NON-NLS-2$
					workspace.createMacro(name, Integer.parseInt(typeValue[0]), typeValue[1]);
				}
			} catch (BackingStoreException e) {
				Platform.getLog(CdtVariables.class).log(Status.error(e.getMessage(), e));
			}
		}
		return workspace;
	}

	private static Store copy(Store from) {
		Store store = new Store();
		store.map.putAll(from.map);
		return store;
	}

	@Override
	public IStorableCdtVariables getWorkspaceVariablesCopy() {
		return copy(workspace());
	}

	@Override
	public synchronized boolean setWorkspaceVariables(IStorableCdtVariables vars) {
		boolean changed = !workspace().map.equals(((Store) vars).map);
		workspace = copy((Store) vars);
		return changed;
	}

	@Override
	public synchronized void storeWorkspaceVariables(boolean force) {
		Preferences node = node();
		try {
			node.clear();
			for (Variable v : workspace().map.values()) {
				node.put(v.name(), v.type() + "," + v.value()); //$NON-NLS-1$
			}
			node.flush();
		} catch (BackingStoreException e) {
			Platform.getLog(CdtVariables.class).log(Status.error(e.getMessage(), e));
		}
	}

	/**
	 * Unlike CDT's variable manager, which also resolves build macros, environment and Eclipse
	 * variables and joins list values with listDelimiter, this stub resolves only ProjName,
	 * ProjDirPath, workspace_loc and user workspace variables, and ignores listDelimiter.
	 */
	@Override
	public String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, ICConfigurationDescription cfg)
			throws CdtVariableException {
		if (value == null) {
			return null;
		}
		Matcher m = REFERENCE.matcher(value);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String replacement = lookup(m.group(1), m.group(2), cfg == null ? null : cfg.getProjectDescription().getProject());
			if (replacement == null) {
				if (nonexistentMacrosValue == null) {
					throw new CdtVariableException("Unknown variable " + m.group()); //$NON-NLS-1$
				}
				replacement = nonexistentMacrosValue;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		return m.appendTail(sb).toString();
	}

	/** @return the value of a project variable (ProjName, ProjDirPath, workspace_loc[:/path]) or a workspace one, null if unknown */
	private String lookup(String name, String argument, IProject project) {
		IPath location = null;
		switch (name) {
		case "ProjName": //$NON-NLS-1$
			return project == null ? null : project.getName();
		case "ProjDirPath": //$NON-NLS-1$
			location = project == null ? null : project.getLocation();
			break;
		case "workspace_loc": //$NON-NLS-1$
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IResource resource = argument == null ? root : root.findMember(argument);
			location = resource == null ? null : resource.getLocation();
			break;
		default:
			Variable variable = workspace().map.get(name);
			return variable == null ? null : variable.value();
		}
		return location == null ? null : location.toOSString();
	}
}
