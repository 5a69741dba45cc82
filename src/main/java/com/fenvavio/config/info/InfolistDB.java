package com.fenvavio.config.info;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

/**
 * The part ("infolist") XML of a target configuration, parsed into {@link XMLPeripheral}s,
 * and the {@link ConfigInfo} built from it.
 */
public class InfolistDB {
	private static final String FLASH_DRIVER = "flash_driver"; //$NON-NLS-1$
	private static final String DERIVED_FROM = "derived_from"; //$NON-NLS-1$

	private final TargetConfig targetConfig;
	private IProject project;
	private Object[] elements = new Object[0];
	/**
	 * Starts over no elements, so getConfigInfo never returns null.
	 */
	private ConfigInfo configInfo = new ConfigInfo(elements, null);

	private static class Parser extends SystemDB {
		Object[] parse(InputStream in, String name) {
			return parseXML(in, name, new SystemFactory());
		}

		Object[] parse(String xml) {
			// The text is encoded as UTF-8 and parsed without a name.
			return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
		}
	}

	public InfolistDB() {
		this(null, null);
	}

	public InfolistDB(IProject project, TargetConfig targetConfig) {
		this.project = project;
		this.targetConfig = targetConfig;
	}

	/**
	 * Null unless there is a target with a vendor package that has a database.
	 */
	private String getCoreId() {
		ChipVendor cv = targetConfig == null ? null : targetConfig.getVendorPackage();
		return cv == null || cv.getDb() == null ? null : cv.getDb().getCoreId(project, cv);
	}

	/**
	 * elements and configInfo are always replaced together, so the ConfigInfo matches the XML.
	 */
	private void build(Object[] parsed) {
		elements = parsed;
		configInfo = new ConfigInfo(parsed, getCoreId());
	}

	public void createFromStream(InputStream in, String title) {
		build(new Parser().parse(in, title));
	}

	/** Reads the part file; of several infos, the one of the chip is kept. */
	public void createFromURL(URL url, String chip) throws Exception {
		Parser parser = new Parser();
		parser.parse(url);
		Object[] parsed = parser.getPeripherals();
		Object[] infos = AbstractXMLElement.findType(parsed, XMLPeripheral.iTYPE_INFO);
		for (Object info : infos) {
			XMLPeripheral parent = (XMLPeripheral)((XMLPeripheral)info).getParent();
			// With several infos, the parent of the info whose chip attribute equals chip keeps
			// only that child. With one info or no match, nothing is pruned.
			if (infos.length > 1 && chip != null && chip.equals(((XMLPeripheral)info).getProperty("chip")) && parent != null) { //$NON-NLS-1$
				parent.setChildren(List.of(info));
			}
		}
		build(parsed);
	}

	/** An infolist with a chip that has no memory regions yet. */
	public void createFromNull(String vendor, String chip) throws Exception {
		// Example: vendor "V" and chip "X" give <info chip='X'
		// name='X'><chip><name>X</name><vendor>V</vendor> with one Flash and one RAM memory. A
		// null chip drops the attributes and the name.
		build(new Parser().parse(String.format(
			"<infoList><info%s><chip>%s%s<memory id='Flash' type='Flash' is_ro='true' can_program='true'/><memory id='RAM' type='RAM'/></chip></info></infoList>", //$NON-NLS-1$
			chip == null ? "" : " chip='" + escape(chip) + "' name='" + escape(chip) + "'", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			chip == null ? "" : "<name>" + escape(chip) + "</name>", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			vendor == null ? "" : "<vendor>" + escape(vendor) + "</vendor>"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The & is replaced first, or the & of "&lt;" would be escaped again. For example, "A&B"
	 * becomes "A&amp;B".
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	/** Runs the command and reads the infolist it prints. */
	public void createFromCommand(String command) throws Exception {
		// The command is split on whitespace without a shell, so an argument cannot hold spaces.
		// Standard error is discarded.
		Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.DISCARD).start(); //$NON-NLS-1$
		byte[] out;
		// The output is read in full before waitFor, so the process cannot stall on a full pipe.
		try (InputStream in = process.getInputStream()) {
			out = in.readAllBytes();
		}
		process.waitFor();
		// The output is parsed whatever the exit code.
		createFromStream(new ByteArrayInputStream(out), command);
	}

	/** @return a copy of the XML and of the current ConfigInfo */
	public InfolistDB clone(String vendor, String chip, IProject project, TargetConfig targetConfig) throws Exception {
		InfolistDB copy = new InfolistDB(project, targetConfig);
		// An empty infolist is shared as is. Otherwise the XML is written out and reparsed, so the
		// copy shares no elements with this one. The XML is not synced first.
		copy.elements = isEmpty() ? elements : new Parser().parse(toXML(List.of()));
		// The copy's ConfigInfo comes from the reparsed XML and this ConfigInfo, with the copy's
		// core id.
		copy.configInfo = new ConfigInfo(copy.elements, configInfo, copy.getCoreId());
		return copy;
	}

	public ConfigInfo getConfigInfo() {
		return configInfo;
	}

	public boolean isEmpty() {
		return elements.length == 0;
	}

	public boolean wasEdited() {
		return configInfo.wasEdited();
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	/** Replaces the memory regions of the chip with the memoryInstance elements of the XML text. */
	public void setMemoryConfig(String xml) {
		// The flash driver goes into the XML first, because build() below replaces configInfo and
		// would drop it.
		syncFlashDriver();
		// The fragment is wrapped so that several memoryInstance elements parse as one document.
		Object[] memory = new Parser().parse("<memoryConfig>" + xml + "</memoryConfig>"); //$NON-NLS-1$ //$NON-NLS-2$
		replaceMemory(Arrays.asList(AbstractXMLElement.findType(memory, XMLPeripheral.iTYPE_MEMORY_INSTANCE)));
		build(elements);
	}

	/** Writes the infolist as children of the memento; @return the name of the top element or null */
	public String serialize(IMemento memento) {
		// Syncs first so that pending ConfigInfo edits reach the XML.
		sync();
		String top = null;
		for (Object element : elements) {
			String name = ((AbstractXMLElement)element).serialize(memento, new ArrayList<>(), null);
			// Keeps the name of the first element.
			top = top == null ? name : top;
		}
		return top;
	}

	/** @return the part XML; when linking to RAM, without the flash regions */
	public String toXML(boolean linkToRAM) throws Exception {
		sync();
		return toXML(linkToRAM ? List.of(XMLPeripheral.IGNORE_FLASH_REGION) : List.of());
	}

	private String toXML(List<String> ignore) {
		XMLMemento memento;
		// A single root is written under its own name; several roots are wrapped in infoList.
		if (elements.length == 1) {
			AbstractXMLElement root = (AbstractXMLElement)elements[0];
			memento = XMLMemento.createWriteRoot(root.getTypeString());
			root.serializeContent(memento, ignore, null);
		}
		else {
			memento = XMLMemento.createWriteRoot("infoList"); //$NON-NLS-1$
			for (Object element : elements) {
				((AbstractXMLElement)element).serialize(memento, ignore, null);
			}
		}
		return memento.toString();
	}

	/** Brings the XML in line with the flash driver and edited memory regions of the ConfigInfo. */
	private void sync() {
		syncFlashDriver();
		// The flash driver is always synced; the memory regions only when they were edited.
		if (configInfo.wasEdited()) {
			List<Object> memory = new ArrayList<>();
			for (ConfigMemory region : configInfo.getConfigMemory()) {
				memory.add(toElement(region));
			}
			replaceMemory(memory);
		}
	}

	private void syncFlashDriver() {
		Object[] infos = AbstractXMLElement.findType(elements, XMLPeripheral.iTYPE_INFO);
		if (infos.length > 0) {
			// Only the first info carries the flash driver.
			put((XMLPeripheral)infos[0], FLASH_DRIVER, configInfo.getFlashDriver());
		}
	}

	private static void put(XMLPeripheral element, String key, String value) {
		// A null or empty value removes the key, so no empty attribute is written.
		if (value == null || value.isEmpty()) {
			element.remove(key);
		}
		else {
			element.setProperty(key, value);
		}
	}

	private XMLPeripheral toElement(ConfigMemory region) {
		XMLPeripheral element = new XMLPeripheral("memoryInstance"); //$NON-NLS-1$
		// The extra properties go in first, so the fixed fields set below overwrite them.
		if (region.getAdditionalProperties() != null) {
			element.putAll(region.getAdditionalProperties());
		}
		XMLPeripheral memory = (XMLPeripheral)AbstractXMLElement.findTypePropertyMatch(elements, XMLPeripheral.iTYPE_MEMORY, "id", element.getProperty(DERIVED_FROM)); //$NON-NLS-1$
		// derived_from is kept when it names a memory whose type equals the region's memory name,
		// ignoring case. Otherwise it becomes that name.
		if (memory == null || !region.getMemoryName().equalsIgnoreCase(memory.getProperty("type"))) { //$NON-NLS-1$
			element.setProperty(DERIVED_FROM, region.getMemoryName());
		}
		element.setProperty("id", region.getName()); //$NON-NLS-1$
		// Unpadded hex: location 4096 is written as "0x1000".
		element.setProperty("location", String.format("0x%x", region.getLocation())); //$NON-NLS-1$ //$NON-NLS-2$
		element.setProperty("size", String.format("0x%x", region.getSize())); //$NON-NLS-1$ //$NON-NLS-2$
		put(element, "driver", region.getDriver()); //$NON-NLS-1$
		// edited='true' is written only for edited regions and removed otherwise.
		put(element, "edited", region.wasEdited() ? "true" : null); //$NON-NLS-1$ //$NON-NLS-2$
		return element;
	}

	/** Puts the regions in place of the memoryInstance elements of the first chip. */
	private void replaceMemory(List<?> memory) {
		Object[] chips = AbstractXMLElement.findType(elements, XMLPeripheral.iTYPE_CHIP);
		// Without a chip, nothing is replaced.
		if (chips.length > 0) {
			XMLPeripheral chip = (XMLPeripheral)chips[0];
			List<Object> kids = new ArrayList<>();
			int at = -1;
			for (Object kid : chip.getChildren()) {
				if (((XMLPeripheral)kid).getType() != XMLPeripheral.iTYPE_MEMORY_INSTANCE) {
					kids.add(kid);
				}
				else if (at < 0) {
					at = kids.size();
				}
			}
			kids.addAll(at < 0 ? kids.size() : at, memory);
			chip.setChildren(kids);
		}
	}
}
