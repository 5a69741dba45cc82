package com.fenvavio.utils.xmlparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IMemento;

/**
 * An element of a typed XML tree: its attributes, and its text under the key
 * {@link #CHARACTERS}, are its properties. The type code is the index of the
 * element name in the table of the subclass.
 */
public abstract class AbstractXMLElement extends Properties implements IXMLElement {
	private static final long serialVersionUID = 1L;

	/** Property key of the element's text */
	public static final String CHARACTERS = "characters"; //$NON-NLS-1$

	public enum PropertyOperation {
		ePrepareForSerialization
	}

	/** Type code of this element (-1 if not in the table) */
	protected int myType;

	private final String typeString;
	private AbstractXMLElement parent;
	private final List<Object> children = new ArrayList<>();

	protected AbstractXMLElement(String typeString) {
		this.typeString = typeString;
		myType = getType();
	}

	/** @return the type code, normally {@code getType(table)} */
	public abstract int getType();

	public int getType(String[] table) {
		myType = Arrays.asList(table).indexOf(typeString);
		return myType;
	}

	public String getTypeString() {
		return typeString;
	}

	public static boolean isSupported(String[] table, String type) {
		return Arrays.asList(table).contains(type);
	}

	public Object getParent() {
		return parent;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public Object[] getChildren() {
		return children.toArray();
	}

	@Override
	public void addChild(IXMLElement child) {
		((AbstractXMLElement)child).parent = this;
		children.add(child);
	}

	/** Replaces the children of this element. */
	public void setChildren(List<?> kids) {
		children.clear();
		for (Object kid : kids) {
			addChild((IXMLElement)kid);
		}
	}

	/** @return the children of the given type */
	public Object[] findChildType(int type) {
		return children.stream().filter(kid -> ((AbstractXMLElement)kid).myType == type).toArray();
	}

	/** @return the property of this element, else the nearest one of its ancestors */
	public String findProperty(String key) {
		String value = getProperty(key);
		return value == null && parent != null ? parent.findProperty(key) : value;
	}

	/** @return the property as a number, decimal or with a 0x prefix */
	public long getProperty(String key, long defaultValue) {
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		try {
			if (value.startsWith("0x") || value.startsWith("0X")) { //$NON-NLS-1$ //$NON-NLS-2$
				return Long.parseLong(value.substring(2), 16);
			}
			return Long.parseLong(value);
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getProperty(String key, boolean defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * @return the elements of that type among the given ones and their descendants, in document order
	 */
	public static Object[] findType(Object[] elements, int type) {
		List<Object> found = new ArrayList<>();
		findType(elements, type, found);
		return found.toArray();
	}

	private static void findType(Object[] elements, int type, List<Object> found) {
		if (elements != null) {
			for (Object element : elements) {
				if (element instanceof AbstractXMLElement el) {
					if (el.myType == type) {
						found.add(el);
					}
					findType(el.getChildren(), type, found);
				}
			}
		}
	}

	/** @return the first element found by findType whose property equals value, or null */
	public static Object findTypePropertyMatch(Object[] elements, int type, String property, String value) {
		for (Object element : findType(elements, type)) {
			if (value != null && value.equals(((AbstractXMLElement)element).getProperty(property))) {
				return element;
			}
		}
		return null;
	}

	/**
	 * Writes this element and its children as a child of the memento.
	 * @param ignore property names not written
	 * @return the name of the element written
	 */
	public String serialize(IMemento memento, List<String> ignore, IProject project) {
		serializeContent(memento.createChild(typeString), ignore, project);
		return typeString;
	}

	/** Writes the properties and children of this element into the memento. */
	public void serializeContent(IMemento memento, List<String> ignore, IProject project) {
		for (String key : stringPropertyNames()) {
			if (!ignore.contains(key)) {
				String value = adjustPropertyForOperation(key, PropertyOperation.ePrepareForSerialization, project);
				if (CHARACTERS.equals(key)) {
					memento.putTextData(value);
				}
				else {
					memento.putString(key, value);
				}
			}
		}
		for (Object kid : children) {
			((AbstractXMLElement)kid).serialize(memento, ignore, project);
		}
	}

	/** @return the value of the property as it is to be used for the operation */
	protected String adjustPropertyForOperation(String propertyName, PropertyOperation propertyOperation, IProject project) {
		return getProperty(propertyName);
	}
}
