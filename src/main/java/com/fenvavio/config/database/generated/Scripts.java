package com.fenvavio.config.database.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for scripts complex type: the element text is the script
 * command, with type, emulators, silent and swv as attributes.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "scripts", propOrder = {"value"})
public class Scripts {

    // The element's text content is the script command itself. With @XmlValue, the class can have
    // no child elements.
    @XmlValue
    protected String value;
    // This is null when the attribute is absent.
    @XmlAttribute(name = "type")
    protected ScriptType type;
    // It is kept as one raw string, and no splitting into a list is done here.
    @XmlAttribute(name = "emulators")
    protected String emulators;
    // silent and swv are kept as raw attribute text. Nothing here parses them as booleans, and
    // each is null when absent.
    @XmlAttribute(name = "silent")
    protected String silent;
    @XmlAttribute(name = "swv")
    protected String swv;

    /**
     * Gets the value of the value property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the type property.
     *
     * @return possible object is
     * {@link ScriptType }
     */
    public ScriptType getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value allowed object is
     *              {@link ScriptType }
     */
    public void setType(ScriptType value) {
        this.type = value;
    }

    /**
     * Gets the value of the emulators property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getEmulators() {
        return emulators;
    }

    /**
     * Sets the value of the emulators property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setEmulators(String value) {
        this.emulators = value;
    }

    /**
     * Gets the value of the silent property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSilent() {
        return silent;
    }

    /**
     * Sets the value of the silent property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSilent(String value) {
        this.silent = value;
    }

    /**
     * Gets the value of the swv property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSwv() {
        return swv;
    }

    /**
     * Sets the value of the swv property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSwv(String value) {
        this.swv = value;
    }

}
