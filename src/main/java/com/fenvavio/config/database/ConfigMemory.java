/*
 * Describes one named memory region of a target configuration (type, start address, size, optional
 * driver, extra properties and an edited flag) and offers static helpers over arrays of such
 * regions. A type string is mapped to an index into the known type names, and that index then
 * drives the type name, the alias and the linker attributes. addAlias must run over the array
 * before aliases are read, because it is what numbers each memory within its type. toString and
 * toXML render a region as a memoryInstance element, and equality uses only name, location and
 * size.
 */
package com.fenvavio.config.database;

import com.nxp.mcuxpresso.core.datamodels.interfaces.IConfigMemory;

import java.util.ArrayList;
import java.util.Properties;

public class ConfigMemory implements IConfigMemory {

    public static final int FLASH_MEMORY = 0;

    public static final String FLASH_MEMORY_TYPE = "Flash";
    public static final int RAM_MEMORY = 1;
    public static final String RAM_MEMORY_TYPE = "RAM";

    /**
     * Numbers memories per type in array order, starting at 1, writing into the given objects and
     * returning the same array; unknown types are skipped. For Flash, RAM, Flash the indices are
     * 1, 1, 2. Only known types may reach the counter, since the type indexes the two-slot array.
     */
    public static ConfigMemory[] addAlias(ConfigMemory[] configMemory) {
        int[] indexForType = { 1, 1 };
        for (ConfigMemory memory : configMemory) {
            int memoryType = memory.getType();
            if (memoryType == UNKNOWN_MEMORY) {
                continue;
            }
            memory.setAliasIndex(indexForType[memoryType]);
            indexForType[memoryType]++;
        }

        return configMemory;
    }

    public static String[] getMemoryTypeNames() {
        return fKnownMemoryTypes;
    }

    /**
     * Collects the names of memories whose type name equals memoryType (null matches every
     * memory). When includeAliases is set, their aliases are appended after all the names. For A
     * (Flash) and B (RAM) with no filter the result is A, B, Flash, RAM. A null array gives an
     * empty result.
     */
    public static String[] getNames(ConfigMemory[] configMemory, String memoryType, boolean includeAliases) {

        ArrayList<String> memoryNames = new ArrayList<String>();
        ArrayList<String> memoryAliases = new ArrayList<String>();
        if (configMemory != null) {
            for (ConfigMemory element : configMemory) {
                if (memoryType == null || memoryType.equals(element.getMemoryName())) {
                    memoryNames.add(element.getName());
                    if (includeAliases) {
                        memoryAliases.add(element.getAlias());
                    }
                }
            }
        }
        memoryNames.addAll(memoryAliases);

        return memoryNames.toArray(new String[memoryNames.size()]);
    }

    public static String[] getNames(ConfigMemory[] configMemory) {
        return getNames(configMemory, null, true);
    }

    /**
     * Stops at the first flash memory; unlike getNames and toXML, the array here must not be null.
     */
    public static boolean hasFlash(ConfigMemory[] configMemory) {
        boolean hasFlash = false;
        for (ConfigMemory memory : configMemory) {
            if (memory.isFlash()) {
                hasFlash = true;
                break;
            }
        }
        return hasFlash;
    }

    /**
     * Joins each memory's element without its alias attribute; a null array yields an empty
     * string.
     */
    public static String toXML(ConfigMemory[] configMemory) {
        StringBuilder sb = new StringBuilder();
        if (configMemory != null) {
            for (ConfigMemory memory : configMemory) {
                sb.append(memory.toXML());
            }
        }
        return sb.toString();
    }

    /**
     * True as soon as any memory reports an edit; the array must not be null.
     */
    public static boolean wasEdited(ConfigMemory[] configMemory) {
        boolean wasEdited = false;
        for (ConfigMemory memory : configMemory) {
            if (memory.wasEdited()) {
                wasEdited = true;
                break;
            }
        }
        return wasEdited;
    }

    private static final String[] fKnownMemoryTypes = new String[] { FLASH_MEMORY_TYPE, RAM_MEMORY_TYPE };

    /**
     * Linker attributes indexed by memory type: flash is read and execute, and RAM adds write.
     */
    private static final String[] fLinkerMemoryAttributes = new String[] { "rx", "rwx" };
    public static final int UNKNOWN_MEMORY = -1;
    private static final String UNKNOWN_MEMORY_STRING = "Unknown";

    private long location;

    private String name;
    private long size;
    private int type;
    private boolean edited;
    private final java.util.Properties additional;
    private String driver;
    private ConfigInfo parent;

    private int aliasIndex;

    /**
     * The type string is matched against the known type names ignoring case, so "flash" gives
     * FLASH_MEMORY and an unmatched string gives UNKNOWN_MEMORY. The alias index stays 0 until
     * addAlias runs.
     */
    public ConfigMemory(ConfigInfo parent, String typeString, String name, long location, long size, String driver,
            Properties additional, boolean edited) {
        setParent(parent);
        setType(getMemoryType(typeString));
        setName(name);
        setLocation(location);
        setSize(size);
        setEdited(edited);
        this.additional = additional;
        setDriver(driver);
    }

    /**
     * Get all additional properties
     */
    public java.util.Properties getAdditionalProperties() {
        return additional;
    }

    /**
     * Uses the type name alone for the first memory of a type and appends the index otherwise:
     * index 1 gives Flash, index 2 gives Flash2, and an index still at 0 gives Flash0. The type
     * must be a known one, since it indexes the type name array.
     */
    public String getAlias() {
        String alias;
        if (aliasIndex == 1) {
            alias = fKnownMemoryTypes[getType()];
        } else {
            alias = String.format("%s%d", fKnownMemoryTypes[getType()], aliasIndex);
        }
        return alias;
    }

    @Override
    public long getLocation() {
        return location;
    }

    public String getDriver() {
        return driver;
    }

    @Override
    public String getMemoryName() {
        if (type >= 0 && type < fKnownMemoryTypes.length) {
            return fKnownMemoryTypes[type];
        } else {
            return UNKNOWN_MEMORY_STRING;
        }
    }

    private int getMemoryType(String typeName) {
        for (int i = 0; i < fKnownMemoryTypes.length; i++) {
            if (fKnownMemoryTypes[i].equalsIgnoreCase(typeName)) {
                return i;
            }
        }
        return UNKNOWN_MEMORY;
    }

    @Override
    public String getName() {
        return name;
    }

    public ConfigInfo getParent() {
        return parent;
    }

    public void setParent(ConfigInfo parent) {
        this.parent = parent;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public int getType() {
        return type;
    }

    public boolean isFlash() {
        if (this.type == FLASH_MEMORY) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isOptionSet(int option, Object... params) {
        return false;
    }

    public boolean isRAM() {
        if (this.type == RAM_MEMORY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Regions are half-open, covering location up to but not including location plus size. With
     * this memory at 0x1000 and size 0x100 the end is 0x1100, so a check starting at 0x10FF
     * overlaps and one starting at 0x1100 does not.
     */
    public boolean overlaps(ConfigMemory check) {
        long myStart = getLocation();
        long myEnd = myStart + getSize();
        long checkStart = check.getLocation();
        if (checkStart >= myStart && checkStart < myEnd) {
            return true;
        }
        long checkEnd = checkStart + check.getSize();
        // The checked memory starts before this memory: it overlaps when it ends after this memory's start
        if (checkStart < myStart && checkEnd > myStart) {
            return true;
        }
        return false;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public void setEdited() {
        this.edited = true;
    }

    public void setLocation(long location) {
        this.location = location;
    }

    public void setDriver(String driver) {
        if (driver == null) {
            this.driver = "";
        } else {
            this.driver = driver;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    public String toXML() {
        return toString(false);
    }

    /**
     * Attributes come out as id, derived_from, and location and size in hex. After those comes
     * driver, only when it is non-blank, then edited, only when true, then alias, only when asked
     * for. A Flash memory named M at 0 with size 0x10000 renders size='0x10000'. The type must be
     * known here too, since it indexes the type names.
     */
    public String toString(boolean withAlias) {
        String aliasString = "";
        if (withAlias) {
            aliasString = String.format("alias='%s'", getAlias());
        }

        String driver = "";
        if (getDriver() != null && !getDriver().trim().isEmpty()) {
            driver = String.format("driver='%s'", getDriver());
        }

        return String.format(
                "<memoryInstance id='%1$s' derived_from='%2$s' location='0x%3$x' size='0x%4$x' %8$s %5$s %6$s %7$s />",
                name, fKnownMemoryTypes[type], location, size, "", edited ? "edited='true'" : "", aliasString,
                driver);
    }

    public boolean wasEdited() {
        return edited;
    }

    public int getAliasIndex() {
        return aliasIndex;
    }

    public void setAliasIndex(int aliasIndex) {
        this.aliasIndex = aliasIndex;
    }

    /**
     * The default flash is the one given alias index 1 by addAlias, which is the first flash in
     * array order.
     */
    public boolean isDefaultFlash() {
        if (isFlash() && getAliasIndex() == 1) {
            return true;
        }
        return false;
    }

    public boolean isDefaultRAM() {
        if (isRAM() && getAliasIndex() == 1) {
            return true;
        }
        return false;
    }

    public String getLinkerMemoryAttributes() {
        // Types above RAM_MEMORY use the RAM attributes.
        int type = getType() > RAM_MEMORY ? RAM_MEMORY : getType();
        return fLinkerMemoryAttributes[type];
    }

    /**
     * Mixes only location, name and size, each long folded from its two 32-bit halves, matching
     * the fields equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (location ^ (location >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (int) (size ^ (size >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ConfigMemory)) {
            return false;
        }
        ConfigMemory other = (ConfigMemory) obj;
        if (location != other.location) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (size != other.size) {
            return false;
        }
        return true;
    }

}
