// Implementation behind the stand-ins for CDT's ICConfigurationDescription, IConfiguration, ITool and IOption: a cconfiguration of .cproject.
package com.fenvavio.stubs;

import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <code>&lt;cconfiguration id name&gt;&lt;storageModule moduleId="cdtBuildSystem"&gt;&lt;configuration id name&gt;&lt;folderInfo&gt;
 * &lt;toolChain&gt;&lt;tool id superClass natureFilter?&gt;&lt;option id superClass value valueType/&gt;</code>
 */
public class XmlConfiguration implements ICConfigurationDescription, IConfiguration {
	private static final List<String> VALUE_TYPES = List.of("boolean", "string", "enumerated", "stringList"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final String OPTION = "option", SUPER_CLASS = "superClass", VALUE = "value"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private final XmlDescription desc;
	private final Element cfg;

	XmlConfiguration(XmlDescription desc, Element cfg) {
		this.desc = desc;
		this.cfg = cfg;
	}

	private Element build() {
		for (Element module : XmlStorage.elements(cfg, "storageModule")) { //$NON-NLS-1$
			if ("cdtBuildSystem".equals(module.getAttribute("moduleId"))) { //$NON-NLS-1$ //$NON-NLS-2$
				List<Element> build = XmlStorage.elements(module, "configuration"); //$NON-NLS-1$
				return build.isEmpty() ? null : build.get(0);
			}
		}
		return null;
	}

	/** @return whether the configuration has a build-system part */
	public boolean isManaged() {
		return build() != null;
	}

	@Override
	public String getId() {
		return cfg.getAttribute("id"); //$NON-NLS-1$
	}

	@Override
	public String getName() {
		return cfg.getAttribute("name"); //$NON-NLS-1$
	}

	@Override
	public ICProjectDescription getProjectDescription() {
		return desc;
	}

	@Override
	public ITool[] getTools() {
		Element build = build();
		List<Element> folders = build == null ? List.of() : XmlStorage.elements(build, "folderInfo"); //$NON-NLS-1$
		NodeList tools = folders.isEmpty() ? null : folders.get(0).getElementsByTagName("tool"); //$NON-NLS-1$
		ITool[] result = new ITool[tools == null ? 0 : tools.getLength()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Tool((Element) tools.item(i));
		}
		return result;
	}

	/**
	 * CDT takes the target tool from the tool-chain's targetTool setting. This stub instead
	 * returns the first tool whose superClass contains ".link" and whose nature filter matches the
	 * project's C or C++ nature. Failing that, it returns the first such linker, or null.
	 */
	@Override
	public ITool calculateTargetTool() {
		boolean cpp;
		try {
			cpp = desc.getProject().hasNature("org.eclipse.cdt.core.ccnature"); //$NON-NLS-1$
		} catch (CoreException e) {
			cpp = false;
		}
		ITool linker = null;
		for (ITool tool : getTools()) {
			if (((Tool) tool).element.getAttribute(SUPER_CLASS).contains(".link")) { //$NON-NLS-1$
				if ((tool.getNatureFilter() == ITool.FILTER_CC) == cpp) {
					return tool;
				}
				if (linker == null) {
					linker = tool;
				}
			}
		}
		return linker;
	}

	private final class Tool implements ITool {
		final Element element;

		Tool(Element element) {
			this.element = element;
		}

		@Override
		public int getNatureFilter() {
			return switch (element.getAttribute("natureFilter")) { //$NON-NLS-1$
			case "ccnature" -> FILTER_CC; //$NON-NLS-1$
			case "both" -> FILTER_BOTH; //$NON-NLS-1$
			default -> FILTER_C;
			};
		}

		@Override
		public IOption[] getOptions() {
			return XmlStorage.elements(element, OPTION).stream().map(Option::new).toArray(IOption[]::new);
		}

		private IOption find(String attribute, String id) {
			for (Element option : XmlStorage.elements(element, OPTION)) {
				if (option.getAttribute(attribute).equals(id)) {
					return new Option(option);
				}
			}
			return null;
		}

		@Override
		public IOption getOptionById(String id) {
			IOption option = find("id", id); //$NON-NLS-1$
			return option != null ? option : find(SUPER_CLASS, id);
		}

		@Override
		public IOption getOptionBySuperClassId(String id) {
			return find(SUPER_CLASS, id);
		}

		/**
		 * Returns the given option unchanged, whereas CDT may return or create an option owned by
		 * this tool.
		 */
		@Override
		public IOption getOptionToSet(IOption option, boolean adjustExtension) {
			return option;
		}
	}

	public final class Option implements IOption {
		private final Element element;

		Option(Element element) {
			this.element = element;
		}

		@Override
		public String getId() {
			return element.getAttribute("id"); //$NON-NLS-1$
		}

		@Override
		public int getValueType() {
			String type = element.getAttribute("valueType"); //$NON-NLS-1$
			return type.isEmpty() ? STRING : VALUE_TYPES.indexOf(type);
		}

		@Override
		public boolean getBooleanValue() {
			return Boolean.parseBoolean(element.getAttribute(VALUE));
		}

		@Override
		public String getStringValue() {
			return element.getAttribute(VALUE);
		}

		/** Sets the value in the description the option came from. */
		public void setValue(String value) {
			desc.checkWrite();
			element.setAttribute(VALUE, value);
		}
	}
}
