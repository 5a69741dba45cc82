package com.fenvavio.utils.general;

import com.fenvavio.utils.config.ProductConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * General helpers: variable replacement, selections, homes, files and OS tests.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Replaces each <code>${key}</code> by its value; when system is true Eclipse string variables are expanded too.
	 */
	public static String replaceVariables(String s, KeyValuePair[] pairs, boolean system) {
		// Own pairs are replaced first, so they win over an Eclipse variable of the same name. A
		// pair with a null value leaves its ${key} in place. Example: "${chip}.ld" with
		// chip=LPC1768 gives "LPC1768.ld".
		for (KeyValuePair p : pairs) {
			if (p.getValue() != null) {
				s = s.replace("${" + p.getKey() + "}", p.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return system ? replaceSystemVariables(s) : s;
	}

	/** Resolves the CDT build variables of the project's active configuration in s. */
	public static String replaceVariables(String s, IProject project) {
		// Null when the project has no CDT description; s is then returned unchanged.
		ICProjectDescription d = CoreModel.getDefault().getProjectDescription(project);
		if (d == null) {
			return s;
		}
		try {
			// Undefined macros become the empty string, and list values are joined with a space.
			// On error s comes back unresolved.
			return CCorePlugin.getDefault().getCdtVariableManager().resolveValue(s, "", " ", d.getActiveConfiguration()); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (CdtVariableException e) {
			Reporter.log(e);
			return s;
		}
	}

	/** Expands Eclipse string variables in s; undefined ones are left as they are. */
	public static String replaceSystemVariables(String s) {
		try {
			// With false, an undefined variable is not an error and its reference stays in the
			// result.
			return VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(s, false);
		} catch (CoreException e) {
			Reporter.log(e);
			return s;
		}
	}

	/** @return the ids of the standard navigator views */
	public static String[] getStandardViewList() {
		// The order is the lookup order of getSelection: the first view with a selection wins.
		return new String[] { IPageLayout.ID_PROJECT_EXPLORER, "org.eclipse.ui.views.ResourceNavigator", "org.eclipse.cdt.ui.CView" }; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return current when it is not empty, else the first non-empty selection of the views, else current
	 */
	public static IStructuredSelection getSelection(String[] viewIds, IStructuredSelection current) {
		if (current != null && !current.isEmpty()) {
			return current;
		}
		// Without an active window, current is returned as it is, even when null or empty.
		IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (w != null) {
			ISelectionService ss = w.getSelectionService();
			for (String id : viewIds) {
				if (ss.getSelection(id) instanceof IStructuredSelection sel && !sel.isEmpty()) {
					return sel;
				}
			}
		}
		return current;
	}

	/** @return the resource of the selection's first element, or null */
	public static IResource getProjectResource(IStructuredSelection selection) {
		return selection == null || selection.isEmpty() ? null : Adapters.adapt(selection.getFirstElement(), IResource.class);
	}

	/** Opens a path or URL with the operating system's handler; @return false if it could not be launched */
	public static boolean launch(String pathOrUrl, boolean external) {
		return Program.launch(pathOrUrl);
	}

	public static IPath getInstallHome() {
		return IPath.fromFile(new File(Platform.getInstallLocation().getURL().getFile()));
	}

	public static IPath getBinariesHome() {
		return getInstallHome().append("binaries"); //$NON-NLS-1$
	}

	public static IPath getLinkServerFlashHome() {
		return getBinariesHome().append("Flash"); //$NON-NLS-1$
	}

	/** @return the files of dirs (and their sub-folders when recurse) whose name matches the regular expression */
	public static File[] findFilesInDirs(String[] dirs, String fileNameRegex, boolean recurse) throws IOException {
		Pattern p = Pattern.compile(fileNameRegex);
		List<File> found = new ArrayList<>();
		for (String dir : dirs) {
			java.nio.file.Path d = Paths.get(dir);
			if (Files.isDirectory(d)) {
				// Depth 1 walks only the direct entries of dir; Integer.MAX_VALUE walks the whole
				// tree. Paths that are not directories are skipped.
				try (Stream<java.nio.file.Path> s = Files.walk(d, recurse ? Integer.MAX_VALUE : 1)) {
					// matches() needs the whole file name to match: ".*\\.xml" takes "a.xml", but
					// "xml" alone would not.
					s.filter(f -> Files.isRegularFile(f) && p.matcher(f.getFileName().toString()).matches()).forEach(f -> found.add(f.toFile()));
				}
			}
		}
		return found.toArray(new File[0]);
	}

	public static URL toURL(File file) throws Exception {
		return file.toURI().toURL();
	}

	/** @return file with the extension (".xml" or "xml") appended unless it already ends with it */
	public static String addExtensionToFile(String file, String ext) {
		// The comparison is case-insensitive: ("a.XML", "xml") stays "a.XML", and ("a", ".xml")
		// gives "a.xml".
		String e = ext.startsWith(".") ? ext : "." + ext; //$NON-NLS-1$ //$NON-NLS-2$
		return file.toLowerCase().endsWith(e.toLowerCase()) ? file : file + e;
	}

	public static boolean isWindows() {
		return Platform.OS_WIN32.equals(Platform.getOS());
	}

	public static boolean isMacOSX() {
		return Platform.OS_MACOSX.equals(Platform.getOS());
	}

	public static boolean isCDTHeadless() {
		return !PlatformUI.isWorkbenchRunning();
	}

	public static boolean isMCUXHeadless() {
		return !PlatformUI.isWorkbenchRunning();
	}

	/** @return the product setting "extendedToolsSupport" (false when unset) */
	public static boolean getExtendedToolsSupport() {
		// parseBoolean gives true only for "true" in any case; null or any other text is false.
		return Boolean.parseBoolean(ProductConfiguration.getConfigString("extendedToolsSupport")); //$NON-NLS-1$
	}
}
