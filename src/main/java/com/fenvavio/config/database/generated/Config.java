package com.fenvavio.config.database.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element ref="{http://www.w3.org/2001/XInclude}include" maxOccurs="unbounded" minOccurs="0"/>
 *         <element ref="{}parameters" maxOccurs="unbounded" minOccurs="0"/>
 *         <element ref="{}script" maxOccurs="unbounded"/>
 *       </sequence>
 *       <attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="chipVendor" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */


@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"include", "parameters", "script"})
@XmlRootElement(name = "config")
public class Config {

	// The adapter resolves each XInclude element into the Varparameters of the referenced file, so
	// include and parameters hold the same type.
	@XmlJavaTypeAdapter(IncludeParametersAdapter.class)
	@XmlElement(name = "include", namespace = "http://www.w3.org/2001/XInclude")
	protected List<Varparameters> include;
	// It has no annotation; with field access it maps to parameters elements written inline in the
	// document.
	protected List<Varparameters> parameters;
	// The schema needs at least one script, but the getter still returns an empty list when none
	// was read.
	@XmlElement(required = true)
	protected List<Scripts> script;
	// Both attributes stay null when absent from the XML.
	@XmlAttribute(name = "id")
	protected String id;
	@XmlAttribute(name = "chipVendor")
	protected String chipVendor;

	/**
	 * Gets the value of the include property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the include property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getInclude().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Varparameters }
	 */
	public List<Varparameters> getInclude() {
		// The list is created lazily, so callers never see null even when no include was present.
		if (include == null) {
			include = new ArrayList<>();
		}
		return this.include;
	}

	/**
	 * Gets the value of the parameters property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the parameters property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getParameters().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Varparameters }
	 */
	public List<Varparameters> getParameters() {
		if (parameters == null) {
			parameters = new ArrayList<>();
		}
		return this.parameters;
	}

	/**
	 * Gets the value of the script property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the script property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getScript().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Scripts }
	 */
	public List<Scripts> getScript() {
		if (script == null) {
			script = new ArrayList<>();
		}
		return this.script;
	}

	/**
	 * Gets the value of the id property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Gets the value of the chipVendor property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getChipVendor() {
		return chipVendor;
	}

	/**
	 * Sets the value of the chipVendor property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setChipVendor(String value) {
		this.chipVendor = value;
	}

}
