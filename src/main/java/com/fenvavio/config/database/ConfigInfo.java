/*
 * Holds a chip's configuration as string properties plus an ordered array of memory sections. The
 * properties and sections come either from scanning an infolist element tree or from copying
 * another instance. scanForInfo recurses through info and infolist elements and hands chip,
 * processor, link and web elements to their own scanners, which fill properties and collect
 * sections. The add, delete, split, join, move and import methods rebuild or reorder the shared
 * fConfigMemory array and then call ConfigMemory.addAlias on it, so aliases follow the current
 * order. exportMemory writes the current sections back out as infolist-style XML text.
 */
package com.fenvavio.config.database;

import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class ConfigInfo extends Properties {
	/**
	 * Sentinel start value for addMemory's typeLastIndex: when no section of the new type exists,
	 * typeLastIndex + 1 is 0, so a new flash section goes to the front.
	 */
	private static final int INSERT_BEGINNING = -1;

	/**
	 * Sentinel start value that makes addMemory append a new non-flash section when no section of
	 * its type exists yet.
	 */
	private static final int INSERT_END = -2;

	/**
	 * Written by writeln after every exported line.
	 */
	static final String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
	private static final String EMPTY_STRING = "";
	/**
	 * Only this lowercase prefix is recognised by longValue; any other text is parsed as decimal.
	 */
	private static final String HEX_PREFIX = "0x";

	/**
	 * Keys under which values are stored in this Properties table; getPropertyNames returns them,
	 * so they are also the names a caller lists.
	 */
	private static final String P_CHIP_FAMILY = "Chip family";
	private static final String P_CHIP_NAME = "Chip name";
	private static final String P_INFO_NAME = "Info name";
	private static final String P_LINK_HREF = "Link";
	private static final String P_PROCESSOR_FAMILY = "Processor family";
	private static final String P_PROCESSOR_GCC_NAME = "GCC name";
	private static final String P_PROCESSOR_NAME = "Processor name";
	private static final String P_STUB_NAME = "Stub";
	private static final String P_VENDOR = "Vendor";
	private static final String P_WEB_HREF = "Web";
	private static final String P_FLASH_DRIVER = "Flash driver";
	private static final String P_RESET_SCRIPT = "ResetScript";
	private static final String P_CONNECT_SCRIPT = "ConnectScript";

	/**
	 * Object serialization constant
	 */
	protected final static long serialVersionUID = -1l;

	/**
	 * Memory sections of the chip
	 */
	private ConfigMemory[] fConfigMemory;

	/**
	 * The infolist database.
	 */
	private final Object[] fInfoDB;

	/**
	 * Created lazily by getRandomInt and only needed when uniqueName runs out of numbered names.
	 */
	private Random random;

	private boolean linkToRAM;

	/**
	 * Compared with a link element's cores attribute to decide whether that link applies.
	 */
	private String coreId;

	/**
	 * Constructor
	 */
	public ConfigInfo(final Object[] infoDatabase, String coreId) {
		this(infoDatabase, null, coreId);
	}

	/**
	 * Constructor
	 */
	public ConfigInfo(final Object[] infoDatabase, final ConfigInfo cloneMe, String coreId) {
		super();
		this.coreId = coreId;
		// Must be set before getMemoryConfig runs, because getXMLMem searches this database while
		// sections are scanned.
		fInfoDB = infoDatabase;
		if (cloneMe != null) {
			Enumeration<?> props = cloneMe.propertyNames();

			while (props.hasMoreElements()) {
				String key = (String) props.nextElement();
				String value = cloneMe.getProperty(key);
				setProperty(key, value);
			}

			// When cloning, sections are copied from cloneMe instead of rescanned from the
			// database; each copy gets this instance as parent and keeps the original's edited
			// flag.
			ConfigMemory[] original = cloneMe.getConfigMemory();
			fConfigMemory = new ConfigMemory[original.length];
			for (int i = 0; i < original.length; i++) {
				fConfigMemory[i] = new ConfigMemory(this, original[i].getMemoryName(), original[i].getName(), original[i].getLocation(), original[i].getSize(), original[i].getDriver(), original[i].getAdditionalProperties(),
						original[i].wasEdited());
			}
		}
		else
			fConfigMemory = getMemoryConfig(infoDatabase);
		// Runs on both branches so cloned sections get aliases as well.
		ConfigMemory.addAlias(fConfigMemory);
	}

	/**
	 * Returns the highest end address (location + size) among sections of the given type, or 0 if
	 * there are none. For example, sections at 0x0 size 0x1000 and at 0x2000 size 0x800 give
	 * 0x2800. Holes between sections are not considered.
	 */
	private long findGap(int type) {
		long max = 0;
		for (ConfigMemory element : fConfigMemory) {
			if (element.getType() == type)
				max = Math.max(max, element.getLocation() + element.getSize());
		}
		return max;
	}

	public ConfigMemory addMemory(ConfigMemory insertBefore, String typeName) {
		ConfigMemory newMemory = null;
		if (fConfigMemory != null) {
			String newName = uniqueName(fConfigMemory, typeName);
			// The location 0 is a placeholder that is replaced right after, once the section's
			// type is known.
			newMemory = new ConfigMemory(this, typeName, newName, 0, 1024, null, null, true);
			newMemory.setLocation(findGap(newMemory.getType()));
			ArrayList<ConfigMemory> list = new ArrayList<>();
			// Placement: before insertBefore when it is in the array, otherwise right after the
			// last section of the same type. With [Flash_00, RAM_00] and no insertBefore, a new
			// RAM section gives typeLastIndex 1 and is appended; a new flash section gives 0 and
			// goes in at index 1.
			int typeLastIndex = newMemory.isFlash() ? INSERT_BEGINNING : INSERT_END;
			for (int i = 0; i < fConfigMemory.length; i++) {
				if (newMemory.getType() == fConfigMemory[i].getType())
					typeLastIndex = i;
				if (fConfigMemory[i] == insertBefore)
					list.add(newMemory);
				list.add(fConfigMemory[i]);
			}
			// The list holds newMemory only if insertBefore matched during the loop.
			if (!list.contains(newMemory)) {
				if ((typeLastIndex == INSERT_END) || ((typeLastIndex + 1) >= list.size()))
					list.add(newMemory);
				else {
					list.add(typeLastIndex + 1, newMemory);
				}
			}

			fConfigMemory = list.toArray(new ConfigMemory[list.size()]);
			ConfigMemory.addAlias(fConfigMemory);
		}
		return newMemory;
	}

	public boolean canJoinWithNext(ConfigMemory memory) {
		if (getNextContiguous(memory) != null)
			return true;
		return false;
	}

	/**
	 * Only the array neighbour is checked: it must have the same type and start exactly where this
	 * section ends, such as 0x0 + 0x400 == 0x400. A contiguous section elsewhere in the array does
	 * not count.
	 */
	private ConfigMemory getNextContiguous(ConfigMemory memory) {
		if (fConfigMemory != null) {
			for (int i = 0; i < fConfigMemory.length; i++) {
				if (fConfigMemory[i].equals(memory) && (i + 1 < fConfigMemory.length) && (fConfigMemory[i + 1].getType() == memory.getType())
						&& (memory.getLocation() + memory.getSize() == fConfigMemory[i + 1].getLocation())) {
					return fConfigMemory[i + 1];
				}
			}
		}
		return null;
	}

	/**
	 * Removes the section by identity and marks every remaining section edited. It returns the
	 * section that preceded it, so deleting B from [A, B, C] gives A and deleting A gives B. If
	 * the section was first or not found, it returns the new first section, or null when none
	 * remain.
	 */
	public ConfigMemory deleteMemory(ConfigMemory memory) {
		ConfigMemory next = null;
		ConfigMemory last = null;
		if (fConfigMemory != null) {
			ArrayList<ConfigMemory> list = new ArrayList<>();
			boolean changed = false;
			for (ConfigMemory element : fConfigMemory) {
				if (element != memory) {
					list.add(element);
					last = element;
				}
				else {
					// memory deleted, next will be the previous element
					changed = true;
					next = last;
				}
			}
			fConfigMemory = list.toArray(new ConfigMemory[list.size()]);

			// mark all memory sections edited
			if (changed) {
				for (ConfigMemory element : fConfigMemory) {
					element.setEdited();
				}
			}
			ConfigMemory.addAlias(fConfigMemory);
		}

		if (next == null) {
			next = (fConfigMemory.length == 0) ? null : fConfigMemory[0];
		}
		return next;
	}

	/**
	 * Takes a comma-separated list of regular expressions, each trimmed and matched against the
	 * whole name or alias. A section matched by several patterns is deleted once; the repeated
	 * call finds nothing and returns the first remaining section. The result is that of the last
	 * deletion, or null if nothing matched.
	 */
	public ConfigMemory deleteMemory(String regExList) {
		ConfigMemory ret = null;
		if (regExList != null && fConfigMemory != null) {
			ArrayList<ConfigMemory> delList = new ArrayList<>();
			String[] list = regExList.split(",");
			for (ConfigMemory element : fConfigMemory) {
				for (String pattern : list) {
					String name = pattern.trim();
					if (element.getName().matches(name) || element.getAlias().matches(name))
						delList.add(element);
				}
			}
			for (ConfigMemory mem : delList) {
				ret = deleteMemory(mem);
			}
		}
		return ret;
	}

	public void clearMemoryList() {
		// An empty array rather than null, so later loops simply find no sections.
		fConfigMemory = new ConfigMemory[0];
	}

	public void exportMemory(File file) throws Exception {
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			exportMemory(out);
		}
		finally {
			// Closed in finally so the file is released even when writing fails.
			out.close();
		}
	}

	public void exportMemory(OutputStream out) throws Exception {
		// The info wrapper is written only when a non-empty flash driver is set. The Flash and RAM
		// templates are always written ahead of the sections.
		boolean terminateInfo = false;
		String fd = getFlashDriver();
		if (fd != null && !fd.isEmpty()) {
			writeln(out, "<info flash_driver='%s'>", fd);
			terminateInfo = true;
		}
		writeln(out, " <chip>");
		writeln(out, "  <memory id='Flash' type='Flash' is_ro='true' can_program='true'></memory>");
		writeln(out, "  <memory id='RAM' type='RAM'></memory>");
		for (ConfigMemory element : fConfigMemory) {
			writeln(out, "   %s", element.toXML());
		}
		writeln(out, " </chip>");
		if (terminateInfo)
			writeln(out, "</info>");
	}

	private void findAndSetProperty(XMLPeripheral ie, String find, String set) {
		// An absent attribute leaves any earlier value of the property unchanged.
		String prop = ie.findProperty(find);
		if (prop != null) {
			setProperty(set, prop);
		}
	}

	/**
	 * Find a memory by name
	 */
	private ConfigMemory findMemory(ConfigMemory[] configMemory, String name) {
		// Case-insensitive and returns the first match, or null.
		ConfigMemory match = null;
		for (ConfigMemory element : configMemory) {
			if (match != null)
				break;
			if (name.equalsIgnoreCase(element.getName())) {
				match = element;
			}
		}
		return match;
	}

	private long findValue(XMLPeripheral first, XMLPeripheral second, String property, int defaultValue) {
		// The instance element's own attribute wins over the memory template it derives from. The
		// default applies only when both lack it.
		String val = first.findProperty(property);
		if (val == null && second != null)
			val = second.findProperty(property);
		return longValue(val, defaultValue);
	}

	public String getChipFamily() {
		return getProperty(P_CHIP_FAMILY);
	}

	public String getChipName() {
		String name = getProperty(P_CHIP_NAME);
		// Falls back to the info element's name when the chip had no name element.
		if (name == null) {
			name = getProperty(P_INFO_NAME);
		}
		return name;
	}

	public ConfigMemory[] getConfigMemory() {
		return fConfigMemory;
	}

	public Map<String, ConfigMemory> getMemoryMap(String memoryType, boolean includeAliases) {
		Map<String, ConfigMemory> result = new HashMap<>();

		// A null or empty type selects every section; otherwise getMemoryName must match exactly.
		// Entries with an equal key overwrite earlier ones.
		boolean addAll = ((memoryType == null) || memoryType.isEmpty());

		for (ConfigMemory memory : fConfigMemory) {
			if (addAll || memoryType.equals(memory.getMemoryName())) {
				result.put(memory.getName(), memory);
				if (includeAliases)
					result.put(memory.getAlias(), memory);
			}
		}

		return result;
	}

	public String getConnectScript() {
		return getProperty(P_CONNECT_SCRIPT);
	}

	public String getFlashDriver() {
		return getProperty(P_FLASH_DRIVER);
	}

	public String getLinkHREF() {
		return getProperty(P_LINK_HREF);
	}

	/**
	 * @param infoDB holds the infolist database
	 * @return the memory sections found in the database
	 */
	private ConfigMemory[] getMemoryConfig(final Object[] infoDB) {

		List<ConfigMemory> memoryList = new ArrayList<>();
		scanForInfo(memoryList, infoDB);
		return ConfigMemory.addAlias(memoryList.toArray(new ConfigMemory[memoryList.size()]));
	}

	public String getProcessorFamily() {
		// These getters return an empty string rather than null when the property is unset.
		return getProperty(P_PROCESSOR_FAMILY, EMPTY_STRING);
	}

	public String getProcessorGCCName() {
		return getProperty(P_PROCESSOR_GCC_NAME, EMPTY_STRING);
	}

	public String getProcessorName() {
		return getProperty(P_PROCESSOR_NAME, EMPTY_STRING);
	}

	public Object[] getPropertyNames() {
		List<Object> props = new ArrayList<>();
		Enumeration<?> names = this.propertyNames();
		while (names.hasMoreElements()) {
			Object name = names.nextElement();
			props.add(name);
		}
		return props.toArray();
	}

	private int getRandomInt() {
		if (random == null)
			random = new Random();
		return random.nextInt();
	}

	public String getResetScript() {
		return getProperty(P_RESET_SCRIPT);
	}

	public String getStubBasename() {
		return getProperty(P_STUB_NAME, EMPTY_STRING);
	}

	public String getWebHREF() {
		return getProperty(P_WEB_HREF);
	}

	private XMLPeripheral getXMLMem(XMLPeripheral ie) {
		String derived = ie.getProperty("derived_from");
		// Finds the memory-type element whose id equals this instance's derived_from attribute;
		// the result is null when there is none.
		return (XMLPeripheral) AbstractXMLElement.findTypePropertyMatch(fInfoDB, XMLPeripheral.iTYPE_MEMORY, "id", derived);
	}

	public boolean hasFlash() {
		return ConfigMemory.hasFlash(fConfigMemory);
	}

	public void importMemory(File file, boolean merge) throws Exception {
		importMemory(new FileInputStream(file), file.getName(), merge);
	}

	public void importMemory(File file) throws Exception {
		importMemory(new FileInputStream(file), file.getName(), false);
	}

	public void importMemory(InputStream in, String name) {
		importMemory(in, name, false);
	}

	/**
	 * Parses the stream into a separate InfolistDB and adopts its flash driver only if it is
	 * non-empty. The section list is then either merged into the current one or replaced by the
	 * parsed one.
	 */
	public void importMemory(InputStream in, String name, boolean merge) {
		InfolistDB infolist = new InfolistDB();
		infolist.createFromStream(in, name);
		String flashDriver = infolist.getConfigInfo().getFlashDriver();
		if (flashDriver != null && !flashDriver.isEmpty())
			setFlashDriver(flashDriver);
        List<ConfigMemory> list;
        if (merge) {
                list = mergeMemory(infolist);
        } else {
                // These are the parsed instance's own section objects, not copies.
                list = Arrays.asList(infolist.getConfigInfo().fConfigMemory);
        }
		fConfigMemory = list.toArray(new ConfigMemory[list.size()]);
		for (ConfigMemory element : fConfigMemory) {
			element.setEdited();
			// Reparenting is needed because the imported sections were created under the temporary
			// ConfigInfo.
			element.setParent(this);
		}
		ConfigMemory.addAlias(fConfigMemory);
	}

	/**
	 * Existing sections keep their order and take the type, location and size of a new section
	 * with the same name, compared case-insensitively. Unmatched new sections are appended, except
	 * flash ones, which go right after the last existing flash. For [F0, R0], a new F1 ends up as
	 * [F0, F1, R0].
	 */
	private List<ConfigMemory> mergeMemory(InfolistDB newInfolist) {
		int flashEnd = -1;
		final List<ConfigMemory> list = new ArrayList<>();
		ConfigMemory[] newConfigMemory = newInfolist.getConfigInfo().fConfigMemory;
		for (int i = 0; i < fConfigMemory.length; i++) {
			if (fConfigMemory[i].isFlash()) {
				flashEnd = i;
			}
			// find the same memory by name and merge location, size
			for (int n = 0; n < newConfigMemory.length; n++) {
				if (newConfigMemory[n] != null && (newConfigMemory[n].getName().equalsIgnoreCase(fConfigMemory[i].getName()))) {
					fConfigMemory[i].setType(newConfigMemory[n].getType());
					fConfigMemory[i].setLocation(newConfigMemory[n].getLocation());
					fConfigMemory[i].setSize(newConfigMemory[n].getSize());
					// Nulling marks the entry as consumed so it is not appended later. This
					// changes the parsed instance's array.
					newConfigMemory[n] = null;
				}
			}
			list.add(fConfigMemory[i]);
		}
		// remaining memory appends to list
		for (ConfigMemory element : newConfigMemory) {
			if (element != null) {
				// keep flash grouped together
				if (element.isFlash()) {
					flashEnd++;
					list.add(flashEnd, element);
				}
				else {
					list.add(element);
				}
			}
		}
		return list;
	}

	/**
	 * For example, "0x1000" gives 4096 and "4096" gives 4096. Text that is not a number throws
	 * NumberFormatException.
	 */
	private long longValue(String input, int defValue) {
		if (input == null)
			return defValue;
		if (input.startsWith(HEX_PREFIX))
			return Long.valueOf(input.substring(2), 16);
		return Long.valueOf(input);
	}

	/**
	 * Swaps the section, found by identity, with its neighbour and marks both edited. At the first
	 * or last position nothing moves.
	 */
	public void moveMemory(ConfigMemory mover, boolean up) {
		for (int i = 0; i < fConfigMemory.length; i++) {
			if (fConfigMemory[i] == mover) {
				if (up && i > 0) {
					ConfigMemory tmp = fConfigMemory[i];
					fConfigMemory[i] = fConfigMemory[i - 1];
					fConfigMemory[i - 1] = tmp;
					fConfigMemory[i].setEdited();
					fConfigMemory[i - 1].setEdited();
					break;
				}
				else if (!up && i < fConfigMemory.length - 1) {
					ConfigMemory tmp = fConfigMemory[i];
					fConfigMemory[i] = fConfigMemory[i + 1];
					fConfigMemory[i + 1] = tmp;
					fConfigMemory[i].setEdited();
					fConfigMemory[i + 1].setEdited();
					break;
				}
			}
		}
		ConfigMemory.addAlias(fConfigMemory);
	}

	private void scanForChipInfo(List<ConfigMemory> memoryList, XMLPeripheral ie) {
		// Each child is cast to XMLPeripheral; child types other than the four handled are
		// ignored.
		Object[] kids = ie.getChildren();
		for (Object kidObj : kids) {
			XMLPeripheral kid = (XMLPeripheral) kidObj;
			// element type codes of the infolist database
			switch (kid.getType()) {
				case XMLPeripheral.iTYPE_FAMILY: {
					setProperty(P_CHIP_FAMILY, kid.getProperty("characters"));
					break;
				}
				case XMLPeripheral.iTYPE_NAME: {
					setProperty(P_CHIP_NAME, kid.getProperty("characters"));
					break;
				}
				case XMLPeripheral.iTYPE_MEMORY_INSTANCE: {
					scanForMemoryInfo(memoryList, kid);
					break;
				}
				case XMLPeripheral.iTYPE_VENDOR: {
					scanForVendor(kid);
					break;
				}
			}
		}
	}

	private void scanForHREF(XMLPeripheral ie, String property) {
		findAndSetProperty(ie, "href", property);
	}

	/**
	 * Scan for the information in the infolist file.
	 * @param memoryList receives the memory sections found
	 * @param info holds the infolist elements to scan
	 */
	private void scanForInfo(List<ConfigMemory> memoryList, Object[] info) {
		if (info == null)
			return;
		// A null entry ends the scan of this whole array, not just that entry. Later elements
		// overwrite properties set by earlier ones.
		for (Object element : info) {
			XMLPeripheral ie = (XMLPeripheral) element;
			if (ie == null)
				return;
			// element type codes of the infolist database
			switch (ie.getType()) {
				case XMLPeripheral.iTYPE_INFO:
				case XMLPeripheral.iTYPE_INFOLIST:
					findAndSetProperty(ie, "name", P_INFO_NAME);
					findAndSetProperty(ie, "stub", P_STUB_NAME);
					findAndSetProperty(ie, "flash_driver", P_FLASH_DRIVER);
					findAndSetProperty(ie, "connectScript", P_CONNECT_SCRIPT);
					findAndSetProperty(ie, "resetScript", P_RESET_SCRIPT);
					scanForInfo(memoryList, ie.getChildren());
					break;
				case XMLPeripheral.iTYPE_CHIP:
					scanForChipInfo(memoryList, ie);
					break;
				case XMLPeripheral.iTYPE_PROCESSOR:
					scanForProcessorInfo(ie);
					break;
				case XMLPeripheral.iTYPE_LINK:
					String cores = ie.getProperty("cores");
					// The cores attribute is compared with coreId as a whole string; a link with
					// no cores attribute applies to every core.
					if ((cores == null) || cores.equals(coreId))
						scanForHREF(ie, P_LINK_HREF);
					break;
				case XMLPeripheral.iTYPE_WEB:
					scanForHREF(ie, P_WEB_HREF);
					break;
			}
		}
	}

	private void scanForMemoryInfo(List<ConfigMemory> memoryList, XMLPeripheral ie) {
		// The type name comes from the derived memory template, so it stays null when no template
		// matches.
		String typeName = null;
		XMLPeripheral xmlMem = getXMLMem(ie);
		if (xmlMem != null) {
			typeName = xmlMem.getProperty("type");
		}
		String name = ie.getProperty("id");
		long location = findValue(ie, xmlMem, "location", 0);
		long size = findValue(ie, xmlMem, "size", 0);
		boolean edited = ie.getProperty("edited", false);
		String driver = ie.getProperty("driver");
		// Every attribute of the instance, including id, location and size, is also kept as an
		// additional property.
		Properties additional = new Properties();
		Enumeration<?> props = ie.propertyNames();
		while (props.hasMoreElements()) {
			String key = (String) props.nextElement();
			additional.setProperty(key, ie.getProperty(key));
		}

		ConfigMemory mem = new ConfigMemory(this, typeName, name, location, size, driver, additional, edited);
		memoryList.add(mem);
	}

	private void scanForProcessorInfo(XMLPeripheral ie) {
		Object[] kids = ie.getChildren();
		for (Object kidObj : kids) {
			XMLPeripheral kid = (XMLPeripheral) kidObj;
			switch (kid.getType()) {
				case XMLPeripheral.iTYPE_FAMILY: {
					setProperty(P_PROCESSOR_FAMILY, kid.getProperty("characters"));
					break;
				}
				case XMLPeripheral.iTYPE_NAME: {
					setProperty(P_PROCESSOR_NAME, kid.getProperty("characters"));
					findAndSetProperty(kid, "gcc_name", P_PROCESSOR_GCC_NAME);
					break;
				}
			}
		}
	}

	private void scanForVendor(XMLPeripheral ie) {
		String vendor = ie.getProperty("characters"); //$NON-NLS-1$
		setProperty(P_VENDOR, vendor);
	}

	public void setFlashDriver(String flashDriver) {
		// A null or empty value removes the key, since a Properties table cannot hold a null
		// value.
		if (flashDriver != null && !flashDriver.isEmpty())
			setProperty(P_FLASH_DRIVER, flashDriver);
		else
			remove(P_FLASH_DRIVER);
	}

	/**
	 * Halves the section: the new section takes the upper half and is named after the original
	 * plus the half size in KiB. A 65536-byte "FLASH" at 0x0 becomes 32768 bytes, with "FLASH_32"
	 * at 0x8000. An odd size loses one byte: 1025 gives two halves of 512. The new name is not
	 * checked for uniqueness.
	 */
	public ConfigMemory splitMemory(ConfigMemory splitme) {
		ConfigMemory newMemory = null;
		if (fConfigMemory != null) {
			long newSize = splitme.getSize() / 2;
			newMemory = new ConfigMemory(this, splitme.getMemoryName(), String.format("%s_%d", splitme.getName(), newSize / 1024), splitme.getLocation() + newSize, newSize, null, null, true);
			splitme.setSize(newSize);
			splitme.setEdited();

			ArrayList<ConfigMemory> list = new ArrayList<>();
			for (ConfigMemory element : fConfigMemory) {
				list.add(element);
				if (element == splitme)
					list.add(newMemory);
			}
			// Appends the half when splitme was not in the array.
			if (!list.contains(newMemory))
				list.add(newMemory);

			fConfigMemory = list.toArray(new ConfigMemory[list.size()]);
			ConfigMemory.addAlias(fConfigMemory);
		}
		return newMemory;
	}

	/**
	 * Merges the next contiguous section into joinme and renames it with the total KiB appended,
	 * so 16384 + 16384 bytes of "RAM" becomes "RAM_32". Repeated joins keep adding suffixes. It
	 * returns null when nothing can be joined.
	 */
	public ConfigMemory joinMemory(ConfigMemory joinme) {
		ConfigMemory newMemory = null;
		if (fConfigMemory != null) {
			ConfigMemory joinWith = getNextContiguous(joinme);
			if (joinWith != null) {
				long newsize = joinme.getSize() + joinWith.getSize();
				joinme.setSize(newsize);
				joinme.setName(String.format("%s_%d", joinme.getName(), newsize / 1024));
				joinme.setEdited();

				ArrayList<ConfigMemory> list = new ArrayList<>();
				for (ConfigMemory element : fConfigMemory) {
					if (element != joinWith)
						list.add(element);
				}
				fConfigMemory = list.toArray(new ConfigMemory[list.size()]);
				ConfigMemory.addAlias(fConfigMemory);
				newMemory = joinme;
			}
		}
		return newMemory;
	}

	private String uniqueName(ConfigMemory[] configMemory, String typeName) {
		// Tries typeName_00 to typeName_99, checked case-insensitively. Once all are taken it
		// falls back to a random int suffix, which may be negative and is not checked against
		// existing names.
		for (int i = 0; i < 100; i++) {
			String newname = String.format("%s_%02d", typeName, i);
			if (findMemory(configMemory, newname) == null)
				return newname;
		}
		return String.format("%s_%d", typeName, getRandomInt());
	}

	public boolean wasEdited() {
		return ConfigMemory.wasEdited(fConfigMemory);
	}

	private void writeln(OutputStream out, String string, Object... args) throws Exception {
		// The text is encoded with the platform default charset. Values are passed as format
		// arguments, so a % inside them is not interpreted.
		out.write(String.format(string, args).getBytes());
		out.write(lineSeparator.getBytes());
	}

	public ConfigMemory getDefaultCodeSection(String chipName) {
		return getDefaultSections(chipName, true);
	}

	public ConfigMemory getDefaultDataSection(String chipName) {
		return getDefaultSections(chipName, false);
	}

	/**
	 * Returns the first flash section for code or the first default RAM section for data, in array
	 * order. It returns null when the array holds neither.
	 */
	private ConfigMemory getDefaultSections(String chipname, boolean wantCode) {
		for (ConfigMemory configMemory : getConfigMemory()) {
			if (wantCode && configMemory.isFlash()) {
				return configMemory;
			}

			if (!wantCode && configMemory.isDefaultRAM()) {
				return configMemory;
			}
		}
		return null;
	}

	/**
	 * Set linkToRAM flag
	 */
	public void setLinkToRAM(boolean linkToRAM) {
		this.linkToRAM = linkToRAM;
	}

	/**
	 * Get linkToRAM flag
	 */
	public boolean isLinkToRAM() {
		return this.linkToRAM;
	}

}
