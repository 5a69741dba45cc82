/*
 * Represents one node of a device description tree read from XML, such as a system, peripheral,
 * register, field or memory instance, and adds typed accessors on top of the base element. Its
 * type is found by looking its element name up in a fixed name table, and the position of that
 * name is its iTYPE_ number. Property reads fall back to certain child elements. IDs are built by
 * walking parent links up to the enclosing peripheral, and register contents are read from an
 * Eclipse debug memory block at base address plus offset. Serialization leaves out flash-derived
 * memory instances, links and peripheral instances under the conditions checked in serialize.
 */
package com.fenvavio.config.info;

import com.fenvavio.config.Activator;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;

import java.math.BigInteger;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.ui.IMemento;

public class XMLPeripheral extends AbstractXMLElement
{
    /**
     * Element name for links; it sits in the type table at iTYPE_LINK, and serialize compares
     * against it to leave links out when a project is given.
     */
    private static final String ELEM_LINK = "link";
    
    /**
     * Reports whether the given element name appears in the type table, so a tag can be checked
     * before an element is built for it.
     */
    public static boolean isSupported(final String type)
    {
        return AbstractXMLElement.isSupported(sTABLE_ELEMENT_TYPES, type);
    }

    /**
     * Format string that takes the child count as an integer; getInstanceChild uses it when an
     * element does not have exactly one child.
     */
    private static final String ERR_INVALID_CHILDREN = Messages.getString("XMLPeripheral.3"); //$NON-NLS-1$
    /**
     * Format string that takes this element's toString text; getMemoryBytes uses it when an
     * element has a size of 0 or none.
     */
    private static final String ERR_INVALID_SIZE = Messages.getString("XMLPeripheral.4"); //$NON-NLS-1$

    // GROUP_DATA types
    public static final int iCOL_ADDRESS = 2;
    /**
     * Column positions 0 to 6 for register data, in this order: Register, Value, Address, Size,
     * Format, Description, Properties, matching the sNAME_ titles below.
     */
    public static final int iCOL_DESCRIPTION = 5;
    public static final int iCOL_FORMAT = 4;
    public static final int iCOL_PROPERTIES = 6;
    public static final int iCOL_REGISTER = 0;
    public static final int iCOL_SIZE = 3;
    public static final int iCOL_VALUE = 1;

    /**
     * Results of getEnumPropertyType: iENUM_KNOWN for any named enumeration other than the
     * false/true pair and iENUM_TRUEFALSE for that pair, while iT_NONE (-1) means there is no enum
     * property at all.
     */
    public static final int iENUM_KNOWN = 0;
    public static final int iENUM_TRUEFALSE = 1;

    public static final int iENUM_UNKNOWN = -1;
    // Types of "allowed enumeration" that we can handle EASILY
    public static final int iT_NONE = -1;

    /**
     * Each iTYPE_ value is the position of its name in sTABLE_ELEMENT_TYPES, for example 2 for
     * "peripheral" and 6 for "field". The results of getType are compared against these numbers,
     * so reordering the table changes what every one of them means.
     */
    public static final int iTYPE_CHIP = 8;
    public static final int iTYPE_CLOCK = 13;
    public static final int iTYPE_EMULATOR = 17;
    public static final int iTYPE_ENUM = 24;
    public static final int iTYPE_ENUMERATION = 1;
    public static final int iTYPE_FAMILY = 11;
    public static final int iTYPE_FIELD = 6;
    public static final int iTYPE_FIELDFORMAT = 26;
    public static final int iTYPE_GROUP = 4;
    public static final int iTYPE_INFO = 20;
    public static final int iTYPE_INFOLIST = 23;
    public static final int iTYPE_INSTANCE = 18;
    public static final int iTYPE_LINK = 21;
    public static final int iTYPE_MEMORY = 14;
    public static final int iTYPE_MEMORY_INSTANCE = 7;
    public static final int iTYPE_NAME = 10;
    public static final int iTYPE_PERIPHERAL = 2;
    public static final int iTYPE_PERIPHERAL_INSTANCE = 3;
    public static final int iTYPE_PROCESSOR = 16;
    public static final int iTYPE_PROG_FLASH = 15;
    public static final int iTYPE_REGFORMAT = 25;
    public static final int iTYPE_REGISTER = 5;
    public static final int iTYPE_RESET = 12;
    public static final int iTYPE_SPEED = 19;
    public static final int iTYPE_SYSTEM = 0;
    public static final int iTYPE_VENDOR = 9;
    public static final int iTYPE_WEB = 22;

    /**
     * Value of the enum property, matched ignoring case, that marks a two-state false/true
     * enumeration.
     */
    public static final String sENUM_TRUEFALSE = "falseTrue"; //$NON-NLS-1$

    private static final long serialVersionUID = -1L;

    public static final String sGENTYPE_DATA = Messages.getString("XMLPeripheral.2"); //$NON-NLS-1$;

    public static final String sGENTYPE_MEMORY = Messages.getString("XMLPeripheral.1"); //$NON-NLS-1$;

    public static final String sGENTYPE_PERIPHERALS = Messages.getString("XMLPeripheral.0"); //$NON-NLS-1$;

    /**
     * Prefix that makes getBigIntegerProperty parse the rest of the value as base 16; it is
     * matched case-sensitively, so only lowercase "0x" counts.
     */
    private static final String sHEX = "0x"; //$NON-NLS-1$

    public static final String sNAME_ADDRESS = "Address"; //$NON-NLS-1$
    public static final String sNAME_DESCRIPTION = "Description"; //$NON-NLS-1$

    public static final String sNAME_FORMAT = "Format"; //$NON-NLS-1$

    public static final String sNAME_PROPERTIES = "Properties"; //$NON-NLS-1$
    // GROUP_DATA names
    public static final String sNAME_REGISTER = "Register"; //$NON-NLS-1$

    public static final String sNAME_SIZE = "Size"; //$NON-NLS-1$

    public static final String sNAME_VALUE = "Value"; //$NON-NLS-1$

    // Commonly-used keys
    public static final String sp_DERIVED_FROM = "derived_from";
    /**
     * sp_DERIVED_FROM and sPROP_DERIVED_FROM hold the same key text, as do sP_SIZE and sPROP_SIZE,
     * and sP_TYPE and sPROP_TYPE, so either name of a pair reads the same attribute.
     */
    public static final String sP_GCC_NAME = "gcc_name"; //$NON-NLS-1$;
    public static final String sP_HREF = "href"; //$NON-NLS-1$;
    public static final String sP_LOCATION = "location"; //$NON-NLS-1$;
    public static final String sP_SIZE = "size"; //$NON-NLS-1$;
    public static final String sP_TYPE = "type"; //$NON-NLS-1$;
    
    public static final String sP_EDITED = "edited";
    /**
     * Key that adjustPropertyForOperation treats specially, keeping its value as stored during
     * serialization preparation.
     */
    public static final String sP_DRIVER = "driver";

    // All keys
    public static final String sPROP_ADDRESS = "address"; //$NON-NLS-1$;
    public static final String sPROP_AFFECTS = "affects"; //$NON-NLS-1$;

    public static final String sPROP_CHARACTERS = "characters"; //$NON-NLS-1$;

    public static final String sPROP_DERIVED_FROM = "derived_from";

    public static final String sPROP_DESCRIPTION = "description"; //$NON-NLS-1$;
    public static final String sPROP_ENUM = "enum"; //$NON-NLS-1$;
    public static final String sPROP_PACKAGE = "package"; //$NON-NLS-1$
    public static final String sPROP_DEF_REG_SIZE = "defRegSize"; //$NON-NLS-1$;
    public static final String sPROP_FLASH_DRIVER = "flash_driver"; //$NON-NLS-1$;
    public static final String sPROP_CONNECT_SCRIPT = "connectScript";
    public static final String sPROP_RESET_SCRIPT = "resetScript";
    public static final String sPROP_FORMAT = "format"; //$NON-NLS-1$;
    public static final String sPROP_GDB_NAME = "gdb_name"; //$NON-NLS-1$;
    public static final String sPROP_ID = "id"; //$NON-NLS-1$;
    public static final String sPROP_DISPLAY_NAME = "displayName";   //$NON-NLS-1$;

    public static final String sPROP_LOCATION = "location"; //$NON-NLS-1$;
    public static final String sPROP_MIXED = "mixed"; //$NON-NLS-1$;
    public static final String sPROP_NAME = "name"; //$NON-NLS-1$;
    public static final String sPROP_OFF = "off"; //$NON-NLS-1$;
    public static final String sPROP_OFFSET = "offset"; //$NON-NLS-1$;
    public static final String sPROP_ON = "on"; //$NON-NLS-1$;
    public static final String sPROP_READONLY = "readOnly"; //$NON-NLS-1$;
    public static final String sPROP_WRITEONLY = "writeOnly"; //$NON-NLS-1$;
    public static final String sPROP_STUB = "stub";   //$NON-NLS-1$;
    public static final String sPROP_SIZE = "size"; //$NON-NLS-1$;
    public static final String sPROP_SPECIAL = "special"; //$NON-NLS-1$;
    public static final String sPROP_TOGGLE = "toggle"; //$NON-NLS-1$;
    public static final String sPROP_TYPE = "type"; //$NON-NLS-1$;
    public static final String sPROP_VALUE = "value"; //$NON-NLS-1$;
    public static final String sPROP_VOLATILE = "readVolatile"; //$NON-NLS-1$;
    public static final String sPROP_OPCODE = "opcode";
    
    /**
     * Element names in type order, where position n holds the name for type number n; the sTYPE_
     * constants below read names out of it by those positions.
     */
    private static final String[] sTABLE_ELEMENT_TYPES =
    {
        "system", //$NON-NLS-1$
        "enumeration", //$NON-NLS-1$
        "peripheral", //$NON-NLS-1$
        "peripheralInstance", //$NON-NLS-1$
        "group", //$NON-NLS-1$
        "register", //$NON-NLS-1$
        "field", //$NON-NLS-1$
        "memoryInstance", //$NON-NLS-1$
        "chip", //$NON-NLS-1$
        "vendor", //$NON-NLS-1$
        "name", //$NON-NLS-1$
        "family", //$NON-NLS-1$
        "reset", //$NON-NLS-1$
        "clock", //$NON-NLS-1$
        "memory", //$NON-NLS-1$
        "prog_flash", //$NON-NLS-1$
        "processor", //$NON-NLS-1$
        "emulator", //$NON-NLS-1$
        "instance", //$NON-NLS-1$
        "speed", //$NON-NLS-1$
        "info",  //$NON-NLS-1$
        ELEM_LINK, 
        "web", //$NON-NLS-1$
        "infoList", //$NON-NLS-1$
        "enum", //$NON-NLS-1$
        "regformat", //$NON-NLS-1$
        "fieldformat", //$NON-NLS-1$
        "peripherals" //$NON-NLS-1$
    };

    public static final String sTYPE_FIELD = sTABLE_ELEMENT_TYPES[iTYPE_FIELD];
    public static final String sTYPE_INFO = sTABLE_ELEMENT_TYPES[iTYPE_INFO];
    public static final String sTYPE_PERIPHERAL_INSTANCE = sTABLE_ELEMENT_TYPES[iTYPE_PERIPHERAL_INSTANCE];
    public static final String sTYPE_REGISTER = sTABLE_ELEMENT_TYPES[iTYPE_REGISTER];

    private static final String sZERO = "0";

    private final boolean valueChanged = false;

    public XMLPeripheral(String typeString)
    {
        super(typeString);
    }

    /**
     * Reads a numeric property as an arbitrary-size integer. A missing key yields "0" and so zero,
     * a value starting with lowercase "0x" is read as hex ("0x1F" gives 31), and anything else is
     * read as decimal ("40" gives 40). Text that fits neither form makes BigInteger throw
     * NumberFormatException.
     */
    public BigInteger getBigIntegerProperty(String property)
    {
        String sVal = getProperty(property, sZERO);

        BigInteger bi;

        if (sVal.startsWith(sHEX))
        {
            bi = new BigInteger(sVal.substring(2), 16);
        }
        else
        {
            bi = new BigInteger(sVal);
        }

        return bi;
    }

    public String getDescription()
    {
        return getProperty(sPROP_DESCRIPTION, ""); //$NON-NLS-1$;
    }

    /**
     * Classifies the enum property: an absent property gives iT_NONE, "falseTrue" in any case
     * gives iENUM_TRUEFALSE, and any other present value gives iENUM_KNOWN.
     */
    public int getEnumPropertyType()
    {
        int enumType = iT_NONE;
        String enumProp = getProperty(sPROP_ENUM);

        if (null != enumProp)
        {
            if (enumProp.equalsIgnoreCase(sENUM_TRUEFALSE))
            {
                enumType = iENUM_TRUEFALSE;
            }
            else
            {
                enumType = iENUM_KNOWN;
            }
        }

        return enumType;
    }

    /**
     * Builds a dotted ID by putting each ancestor's getID result in front. It walks up until it
     * has added a peripheral ancestor or runs out of parents. For example, a field "EN" under
     * register "CTRL", whose peripheral ancestor's getID gives "UART", yields "UART.CTRL.EN". An
     * ancestor with an empty ID still adds a dot, so "" above "EN" gives ".EN".
     */
    public String getFullyQualifiedID()
    {
        String id = getID();

        XMLPeripheral parent = (XMLPeripheral)getParent();
        while(parent != null)
        {
            int parentType = parent.getType();

            id = parent.getID() + '.' + id;

            if (parentType == iTYPE_PERIPHERAL)
            {
                break;
            }

            parent = (XMLPeripheral)parent.getParent();
        }

        return id;
    }

    public String getGdbName()
    {
        return getProperty(sPROP_GDB_NAME, ""); //$NON-NLS-1$;
    }

    /**
     * A peripheral takes its parent's ID when that ID is non-empty, so a peripheral needs a
     * parent. Other elements, and peripherals whose parent ID is empty, use their own id property,
     * or the empty string if they have none.
     */
    public String getID()
    {
        if (myType == iTYPE_PERIPHERAL)
        {
            String id = ((XMLPeripheral)getParent()).getID();
            if (id.length() != 0)
            {
                return id;
            }
        }

        return getProperty(sPROP_ID, ""); //$NON-NLS-1$
    }

    /**
     * Returns the first child, or null when there are no children. When the count is not one, it
     * reports an error through the plugin but still returns the first child.
     */
    public XMLPeripheral getInstanceChild()
    {
        XMLPeripheral element = null;

        if (hasChildren())
        {
            Object[] children = getChildren();
            if (children.length != 1)
            {
                Activator.getDefault().reportError(String.format(ERR_INVALID_CHILDREN, Integer.valueOf(children.length)));
            }

            element = (XMLPeripheral)children[0];
        }

        return element;
    }

    /**
     * A field shares its register's storage, so it reads through its parent. Any other element
     * reads size bytes at its offset from the block's base. A size that is 0 or missing is
     * reported, and 4 bytes are read instead.
     */
    public MemoryByte[] getMemoryBytes(IMemoryBlockExtension memoryBlock)
    {
        if (getType() == iTYPE_FIELD)
        {
            return ((XMLPeripheral)getParent()).getMemoryBytes(memoryBlock);
        }

        long offset = getProperty(sPROP_OFFSET, 0L);
        long size = getProperty(sPROP_SIZE, 0L);

        if (size == 0)
        {
            Activator.getDefault().reportError(String.format(ERR_INVALID_SIZE, toString()));
            size = 4;
        }

        return getMemoryBytes(memoryBlock, offset, size);
    }

    /**
     * Reads from base address plus offset, asking the block for whole 4-byte words and then
     * trimming to the requested length. Any exception from the block is reported, and it yields an
     * empty array, as does a null block or a null result.
     */
    private MemoryByte[] getMemoryBytes(IMemoryBlockExtension mem, long offset, long length)
    {
        MemoryByte[] bytes = null;

        try
        {
            if (null != mem)
            {

                BigInteger offsetAddress = BigInteger.valueOf(offset);
                BigInteger baseAddress = mem.getBigBaseAddress();
                BigInteger address = baseAddress.add(offsetAddress);
                                
                // Adding 3 before the shifts makes the division by 4 round up: a length of 5 gives
                // ((5 + 3) >> 2) << 2 = 8, while an exact multiple such as 8 stays 8.
                long blength = ((((length + 3) >> 2) << 2));

                bytes = mem.getBytesFromAddress(address, blength);
            }
        }
        catch (Exception ex)
        {
            Activator.getDefault().reportException(ex);
        }

        if (null == bytes)
        {
            bytes = new MemoryByte[0];
        }
        else
        {
            // Yet another check to make sure the length stays the same if desired
            if (bytes.length > length)
            {
                MemoryByte[] newBytes = new MemoryByte[(int)length];
                for(int i = 0; i < length; i++)
                {
                    newBytes[i] = bytes[i];
                }
                return newBytes;
            }
        }

        return bytes;
    }

    public String getName()
    {
        return getProperty(sPROP_NAME, ""); //$NON-NLS-1$;
    }

    /**
     * Looks up the key on this element first. Only when it is absent does it ask each child of
     * type -2 in order and take the first non-null answer. Those children use this same method, so
     * their own type -2 children are searched too.
     */
    @Override
    public String getProperty(String key)
    {
        String value = super.getProperty(key);

        if (value == null)
        {
            // Fall back to the children of type -2
            for(Object kid : findChildType(-2))
            {
                XMLPeripheral attributes = (XMLPeripheral)kid;
                String val = attributes.getProperty(key);
                if (val != null)
                {
                    value = val;
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Follows parent links recursively and returns the element that has no parent, which is this
     * element itself when it has none.
     */
    public Object getRoot()
    {
        if (getParent() == null)
        {
            return this;
        }
        else
        {
            return ((XMLPeripheral)getParent()).getRoot();
        }
    }

    /**
     * Passes the type table to the base lookup; the result is the number that the iTYPE_ constants
     * are compared against throughout this class.
     */
    public int getType()
    {
        return getType(sTABLE_ELEMENT_TYPES);
    }

    public String getTypeProperty()
    {
        return getProperty(sPROP_TYPE, ""); //$NON-NLS-1$
    }

    public boolean hasValueChanged()
    {
        return valueChanged;
    }

    public void setValue(IMemoryBlockExtension memoryBlock, byte[] newBytes, byte[] oldBytes) throws Exception
    {

    }

    /**
     * Returns an empty string instead of the base encoding in two cases: a memory instance whose
     * derived_from is "flash" in any case while the ignore list holds IGNORE_FLASH_REGION, and any
     * link or peripheral instance when a project is supplied. All other elements go to the base
     * serializer. ignoreAttributes is only read for memory instances, but for them it must not be
     * null.
     */
    @Override
    public String serialize(IMemento memento, List<String> ignoreAttributes, IProject project)
    {
        //
        // Don't put out any memory instances that are derived from "flash"
        // when flash regions are to be ignored.
        //
        if ((iTYPE_MEMORY_INSTANCE == getType()) && ignoreAttributes.contains(IGNORE_FLASH_REGION))
        {
            String type = getProperty(sp_DERIVED_FROM, ""); //$NON-NLS-1$
            if ((null != type) && type.equalsIgnoreCase("flash")) //$NON-NLS-1$
            {
                // We want to ignore this region, so we just
                // return an empty string
                return EMPTY_STRING; //$NON-NLS-1$
            }
        }

        if (null != project)
        {
            String type = getTypeString();
            // Links and peripheral instances are not encoded when a project is given
            if ( ELEM_LINK.equals(type) || sTYPE_PERIPHERAL_INSTANCE.equals(type) )
            {
                return EMPTY_STRING; //$NON-NLS-1$
            }

        }

        return super.serialize(memento, ignoreAttributes, project);
    }

    // When preparing for serialization, the driver property is written out unchanged
    @Override
    protected String adjustPropertyForOperation(String propertyName, PropertyOperation propertyOperation, IProject project )
    {
        // For the driver key during serialization preparation, the current value is returned
        // directly through getProperty, including its child fallback, so the base adjustment never
        // applies to it. Every other key or operation goes to the base class.
        if ( propertyName.equals( sP_DRIVER ) &&
                propertyOperation == PropertyOperation.ePrepareForSerialization )
            return getProperty(propertyName);
        
        return super.adjustPropertyForOperation(propertyName, propertyOperation, project);
    }

    /**
     * Ignore-list entry that makes serialize leave out memory instances derived from flash.
     */
    public static final String IGNORE_FLASH_REGION = "flash_region";

    private static final String DOT = "."; //$NON-NLS-1$

    private static final String EMPTY_STRING = ""; //$NON-NLS-1$


}
