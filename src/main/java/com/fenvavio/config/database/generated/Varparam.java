package com.fenvavio.config.database.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for varparam complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="varparam">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}enum" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="var" type="{}targetSettingsEnum" />
 *       &lt;attribute name="type" type="{}paramtype" />
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="content" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="default" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="description" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="probe" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="mode" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "varparam", propOrder = { "_enum" })
public class Varparam {

    // The field is named _enum because enum is a Java keyword; the XML element is still "enum".
    // Within this class, Enum means the nested Varparam.Enum, not java.lang.Enum. The field stays
    // null until getEnum() is first called, so direct field access must check for null.
    @XmlElement(name = "enum")
    protected List<Enum> _enum;
    @XmlAttribute(name = "var")
    protected TargetSettingsEnum var;
    @XmlAttribute(name = "type")
    protected Paramtype type;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "content")
    protected String content;
    // Named _default because default is a Java keyword; the XML attribute is still "default". It
    // is null when the attribute is absent, and no fallback value is applied here.
    @XmlAttribute(name = "default")
    protected String _default;
    @XmlAttribute(name = "description")
    protected String description;
    // This is a Boolean rather than a boolean, so an absent attribute stays null and is distinct
    // from false. Unboxing isRequired() into a boolean throws NullPointerException when the
    // attribute was missing.
    @XmlAttribute(name = "required")
    protected Boolean required;
    @XmlAttribute(name = "probe")
    protected String probe;
    @XmlAttribute(name = "mode")
    protected String mode;

    /**
     * Gets the value of the enum property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the enum property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getEnum().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Enum }
     * 
     * 
     */
    public List<Enum> getEnum() {
        // The list is created lazily, so callers never receive null. A varparam with no enum
        // children yields an empty list. The returned list is the stored one, so changes to it
        // change this object.
        if (_enum == null) {
            _enum = new ArrayList<Enum>();
        }
        return this._enum;
    }

    /**
     * Gets the value of the var property.
     * 
     * @return possible object is {@link TargetSettingsEnum }
     * 
     */
    public TargetSettingsEnum getVar() {
        // Null when the var attribute is absent.
        return var;
    }

    /**
     * Sets the value of the var property.
     * 
     * @param value
     *            allowed object is {@link TargetSettingsEnum }
     * 
     */
    public void setVar(TargetSettingsEnum value) {
        this.var = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link Paramtype }
     * 
     */
    public Paramtype getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *            allowed object is {@link Paramtype }
     * 
     */
    public void setType(Paramtype value) {
        this.type = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the content property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setContent(String value) {
        this.content = value;
    }

    /**
     * Gets the value of the default property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDefault() {
        return _default;
    }

    /**
     * Sets the value of the default property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDefault(String value) {
        this._default = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the required property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isRequired() {
        // May return null; see the field comment before unboxing.
        return required;
    }

    /**
     * Sets the value of the required property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setRequired(Boolean value) {
        this.required = value;
    }

    /**
     * Gets the value of the probe property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProbe() {
        return probe;
    }

    /**
     * Sets the value of the probe property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setProbe(String value) {
        this.probe = value;
    }

    /**
     * Gets the value of the mode property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMode() {
        return mode;
    }

    /**
     * Sets the value of the mode property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMode(String value) {
        this.mode = value;
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;attribute name="value" type="{http://www.w3.org/2001/XMLSchema}string" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Enum {

        /**
         * The value is kept as a plain string; nothing here checks it against the param's type or
         * default.
         */
        @XmlAttribute(name = "value")
        protected String value;

        /**
         * Gets the value of the value property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setValue(String value) {
            this.value = value;
        }

    }

}
