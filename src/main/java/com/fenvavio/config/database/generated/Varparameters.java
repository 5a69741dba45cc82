package com.fenvavio.config.database.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for varparameters complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="varparameters">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.w3.org/2001/XInclude}include" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{}param" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="initvalue" maxOccurs="unbounded" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="var" type="{}targetSettingsEnum" />
 *                 &lt;attribute name="value" type="{http://www.w3.org/2001/XMLSchema}string" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "varparameters", propOrder = { "params", "param", "initvalue" })
public class Varparameters {

    // JAXB applies IncludeParamsAdapter to each item of this list. Each XInclude include element
    // therefore becomes one Varparams entry. The element name and namespace must stay as written
    // for includes to bind.
    @XmlJavaTypeAdapter(IncludeParamsAdapter.class)
    @XmlElement(name = "include", namespace = "http://www.w3.org/2001/XInclude")
    protected List<Varparams> params;
    // There is no annotation here. Under FIELD access JAXB uses the field name as the element
    // name, so renaming this field or the next one changes the XML element names "param" and
    // "initvalue".
    protected List<Varparam> param;
    protected List<Initvalue> initvalue;

    /**
     * Gets the value of the params property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the params property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getParams().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Varparams }
     * 
     * 
     */
    public List<Varparams> getParams() {
        // The list is created lazily and is empty when no include elements were present; the field
        // itself stays null until this call. The stored list is returned, not a copy.
        if (params == null) {
            params = new ArrayList<Varparams>();
        }
        return this.params;
    }

    /**
     * Gets the value of the param property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the param property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getParam().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Varparam }
     * 
     * 
     */
    public List<Varparam> getParam() {
        // The list is created lazily and is empty when no param elements were read. The stored
        // list is returned, so additions go straight into the object.
        if (param == null) {
            param = new ArrayList<Varparam>();
        }
        return this.param;
    }

    /**
     * Gets the value of the initvalue property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the initvalue property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getInitvalue().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Initvalue }
     * 
     * 
     */
    public List<Initvalue> getInitvalue() {
        // The list is created lazily and is empty when no initvalue elements were present. The
        // stored list is returned, not a copy.
        if (initvalue == null) {
            initvalue = new ArrayList<Initvalue>();
        }
        return this.initvalue;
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
     *       &lt;attribute name="var" type="{}targetSettingsEnum" />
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
    public static class Initvalue {

        /**
         * This uses the same enum as Varparam.var, which lets an initvalue name the setting whose
         * starting value it supplies. It is null when the attribute is absent.
         */
        @XmlAttribute(name = "var")
        protected TargetSettingsEnum var;
        /**
         * The value stays an unparsed string, whatever the type of the matching param.
         */
        @XmlAttribute(name = "value")
        protected String value;

        /**
         * Gets the value of the var property.
         * 
         * @return possible object is {@link TargetSettingsEnum }
         * 
         */
        public TargetSettingsEnum getVar() {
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
