package com.fenvavio.config.target;

import com.fenvavio.config.Activator;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;

/**
 * The target element database can be used to read a target element
 * document either from a URL or from string data
 */
public class TargetElementDB extends XMLParser {
	private Object[] targetList;
	private Properties[] replaceVariables;
    private final static String EMPTY_STRING = "";
    /**
     * Splits on LF, on CRLF, or on a literal backslash followed by 'n' written in the script text.
     */
    private final static String sNewlinePattern = "\n|\r\n|(\\\\n)"; //$NON-NLS-1$
	/**
	 * Default constructor 
	 */
	public TargetElementDB() {
	}
	
	/**
	 * Parse a target file and generate the correct
	 * properties from the parsed data structure 
	 * @param data - data to parse
	 * @param systemId - identifier to provide to parser
	 * @param name - config file name
	 * @return - array of TargetElements
	 */
	public Object[] parseConfig(String data, String systemId, String name) {
		TargetElementFactory factory = new TargetElementFactory();
		Object[] result;
		
		// Null data gives an empty list. Initialisation, naming and replacement setup still run on
		// that empty list.
		if (data == null)
			result = new Object[0];
		else
			result = super.parseXML(new ByteArrayInputStream(data.getBytes()), systemId, factory);
		
		// Order matters. targetList must be set before setName searches it. initialise must fill
		// missing values before initReplaceProperties copies them, so each replacement set carries
		// the resolved value.
		targetList = initialise(result);
		setName(name);
		replaceVariables = initReplaceProperties(result);
		return result;
		
	}

	/**
	 * Parse a target file and generate the correct
	 * properties from the parsed data structure 
	 * @param url - URL to data to parse
	 * @param name - config file name
	 * @return - array of TargetElements
	 */
	public Object[] parseConfig(URL url, String name) {
		TargetElementFactory factory = new TargetElementFactory();
		Object[] result = super.parseXML(url, factory);
		
		targetList = initialise(result);
		setName(name);
		replaceVariables = initReplaceProperties(result);
		return result;
	}

	
	/** 
	 * Return the list of target elements
	 * @return list of target elements
	 */
	public Object[] getDB() {
		return targetList;
	}

	/**
	 * Return the generic chip name
	 * @return chip name
	 */
	public String getName() { 
		// Only the first info element supplies the name. With none, null is returned.
		Object[] infos = TargetElement.findType(targetList, 0);	// info elements
		String name = null;
		
		if (infos != null && infos.length > 0) {
			name = ((TargetElement )infos[0]).getProperty(TargetElement.sP_GENNAME);
		}
		Activator.getDefault().trace("Name is:" + name); //$NON-NLS-1$

		return name;
	}
	
	
	/**
	 * Return the value of the property Field, from the given Script Type
	 * @param aType script type (Halt, Reset, Load, ..)
	 * @param propertyName property to return
	 * @return property value
	 */
	public String getPropertyFromScript(String aType, String propertyName) throws CoreException { 
		String value = null;
		Object[] scripts = TargetElement.findType(targetList, 1);	// script elements
		
		for (int i = 0; i < scripts.length; i++) {
			TargetElement el = (TargetElement )scripts[i];
			
			// A null type matches the first script element. Otherwise the first case-insensitive
			// type match wins.
			if (aType == null || el.getProperty(TargetElement.sP_TYPE).equalsIgnoreCase(aType)) {
				value = el.getProperty(propertyName);
				break;
			}
		}

		return value;
	}

	/**
	 * Returns the list of variable properties used for replacements
	 * @return list of properties
	 */
	public Properties[] getReplaceProperties() { 
		return replaceVariables;
	}

	/**
	 * Return the script data of the required type. If the script type cannot be found
	 * an empty script is returned.
	 * 
	 * @param scriptType - type to return (halt, load, reset..)
	 * @return string array of commands
	 */
	public String [] getScript(String scriptType) throws CoreException {
		String str = null;
		Object[] scripts = TargetElement.findType(targetList, 1);	// script elements
		
		for (int i = 0; i < scripts.length; i++) {
			TargetElement el = (TargetElement )scripts[i];
			
			// There is no break here, so when several scripts share a type the last one wins,
			// unlike getPropertyFromScript.
			if (el.getProperty(TargetElement.sP_TYPE).equalsIgnoreCase(scriptType))
				str = el.getProperty("characters", EMPTY_STRING); //$NON-NLS-1$
		}
		
		// For example, text "a" CRLF "b\n" "c" splits into ["a", "b", "c"]. String.split drops
		// trailing empty strings, so a final newline adds no empty command.
		if (str != null && str.length() > 0)
			return str.split(sNewlinePattern);
		else
			return new String [0];
	}

	/**
	 * Return the initial value for the given variable definition
	 * @param targetlist list of properties
	 * @param el element to match
	 * @return initial data
	 */
	private String getInitialValue(Object[] targetlist, TargetElement el) {
		String str = null;
		
		// A value element whose variable name matches overrides the default, and the first match
		// wins. If neither a match nor a default exists, the result is null.
		Object[] filter = TargetElement.findType(targetlist, 11);	// variable value elements
		
		for (int i = 0; i < filter.length; i++) {
			TargetElement var = (TargetElement )filter[i]; 
			
			if (el.getProperty(TargetElement.sP_VAR).equals(var.getProperty(TargetElement.sP_VAR))) {
				str = var.getProperty(TargetElement.sP_VALUE);
				break;
			}
		}
		
		if (str == null) {
			str = el.getProperty(TargetElement.sP_DEFAULT);
		}
		return str;
	}
	
	/**
	 * Initialise the target list with correct initial data
	 * @param data list to process
	 * @return returned list (elements have been modified)
	 */
	private Object[] initialise(Object[] data) {
		Object[] filter = TargetElement.findType(data, 5);	// variable definition elements
		
		for (int i = 0; i < filter.length; i++) {
			TargetElement el = (TargetElement )filter[i];
			
			if (el.hasChildren()) {
				String defaultFilter = el.getProperty(TargetElement.sP_DEFAULT);
				
				if (defaultFilter != null) {
					el.setEnumValues(defaultFilter, false);
				}
			}
			
			// A value already set in the document is kept. Only missing values are filled in.
			if (el.getProperty(TargetElement.sP_VALUE) == null) {
				el.setProperty(TargetElement.sP_VALUE, getInitialValue(data, el));
			}
		}
		return data;
	}
///////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Replace variables handling
//
	/**
	 * Create a list of properties that will be used to replace variables from the scripts
	 * @param data list to process
	 * @return one set of properties per variable definition
	 */
	private Properties[] initReplaceProperties(Object[] data) {
		// With no variable definitions this stays an empty array, never null.
		Properties[] list = new Properties[0];
		Object[] filter = TargetElement.findType(data, 5);	// variable definition elements
		
		if (filter.length > 0) {
			list = new Properties[filter.length];
			
			for (int i = 0; i < filter.length; i++) {
				TargetElement elem = (TargetElement )filter[i];
				Properties prop = new Properties();

				for (Enumeration e = elem.propertyNames(); e.hasMoreElements(); ) {
					String name = (String )e.nextElement();
					
					// Properties are copied into a separate object, so later setProperty calls on
					// the element are not reflected here.
					prop.setProperty(name, elem.getProperty(name));
				}
				
				// Index i follows the order of variable definitions returned by findType.
				list[i] = prop;
			}
		}
		return list;
	}
	
	/**
	 * Set the name of this configuration
	 * @param name name to set
	 */
	private void setName(String name) {
		// A null name keeps whatever name was parsed from the document.
		if (name == null)
			return;
		
		Object[] infos = TargetElement.findType(targetList, 0);	// info elements
		
		if (infos != null && infos.length > 0) {
			((TargetElement )infos[0]).setProperty(TargetElement.sP_GENNAME, name);
		}
	}
}
