/*
 * Plugs into the XML parser as an IXMLElementFactory, as TargetElementDB does when it parses
 * target documents from strings or URLs. Each supported tag becomes a TargetElement, "dynamic"
 * tags are renamed to "information" first, and no element, attribute or stream is filtered,
 * ignored or rewritten. The parser hands back the root list through setRoot, which getRoot then
 * returns; that field is the only state kept. getStream resolves included files against the plugin
 * bundle by probing a fixed list of folders.
 */
package com.fenvavio.config.target;

import com.fenvavio.config.Activator;
import com.fenvavio.utils.xmlparser.IXMLElement;
import com.fenvavio.utils.xmlparser.IXMLElementFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.xml.sax.Attributes;

/**
 * This class is used to read XML files that include Target Element specific tags.
 */
public class TargetElementFactory implements IXMLElementFactory {
	private final static String factoryID = "com.fenvavio.config.targetelement"; //$NON-NLS-1$
    /**
     * Stays null until setRoot is called, so getRoot before parsing returns null.
     */
    private Object[] root;		// Root object for tree
    
    public TargetElementFactory() {
    }
	
	/* (non-Javadoc)
	 * @see com.fenvavio.utils.xmlparser.IXMLElementFactory#elementSupported(java.lang.String)
	 */
	public boolean elementSupported(String elementName) {
		// Support is decided entirely by TargetElement, so adding a tag means changing that class,
		// not this one.
		return TargetElement.isSupported(elementName);
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.utils.xmlparser.IXMLElementFactory#expandAttribute(java.lang.String, com.fenvavio.utils.xmlparser.IXMLElement, com.fenvavio.utils.xmlparser.IXMLElement)
	 */
	public boolean expandAttribute(String attributeName, IXMLElement child,	IXMLElement parent) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.utils.xmlparser.IXMLElementFactory#getID()
	 */
	public String getID() {
		return factoryID;
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.utils.xmlparser.IXMLElementFactory#getParserFlags()
	 */
	public int getParserFlags() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.utils.xmlparser.IXMLElementFactory#getRoot()
	 */
	public Object[] getRoot() {
		return root;
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.utils.xmlparser.IXMLElementFactory#ignoreElement(java.lang.String, org.xml.sax.Attributes)
	 */
	public boolean ignoreElement(String elementName, Attributes attributes) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.utils.xmlparser.IXMLElementFactory#ignoreUnsupported(java.lang.String)
	 */
	public boolean ignoreUnsupported(String elementName) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.utils.xmlparser.IXMLElementFactory#mapElementName(java.lang.String)
	 */
	public String mapElementName(String elementName) {
		// The comparison ignores case, so "Dynamic" or "DYNAMIC" also maps to "information"; any
		// other name passes through unchanged, in its original case.
		if (elementName.equalsIgnoreCase("dynamic")) //$NON-NLS-1$
			return "information"; //$NON-NLS-1$
		else
			return elementName;
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.utils.xmlparser.IXMLElementFactory#newElement(java.lang.String)
	 */
	public IXMLElement newElement(String elementName) {
		return new TargetElement(elementName);
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.utils.xmlparser.IXMLElementFactory#postProcess(com.fenvavio.utils.xmlparser.IXMLElement)
	 */
	public IXMLElement postProcess(IXMLElement el) {
		return el;
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.utils.xmlparser.IXMLElementFactory#setRoot(java.lang.Object[])
	 */
	public void setRoot(Object[] el) {
		root = el;
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.utils.xmlparser.IXMLElementFactory#filterStream(java.io.InputStream)
	 */
	public InputStream filterStream(InputStream stream) {
		return stream;
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.utils.xmlparser.IXMLElementFactory#getStream(java.lang.String)
	 */
	public InputStream getStream(String filterName) {
		Bundle bundle = Activator.getDefault().getBundle();
		InputStream stream = null;
		URL url = null;
		// Folders are searched in this order, with the bundle root last; the first hit wins, so a
		// file present in both Data/ and Data/dbgcfg/ is read from Data/.
		String[] searchPaths = new String[] {"Data/", "Data/dbgcfg/", ""};    //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		for (int i = 0; i < searchPaths.length; i++) {
			IPath foldername = new Path(searchPaths[i]);
			IPath path =  foldername.append(filterName);
			// The portable string uses forward slashes; getEntry returns null for an absent entry,
			// which moves the loop on.
			url = bundle.getEntry(path.toPortableString());
			if (url != null)
				break;
		}

		if (url != null) {
			// A failure to open is swallowed and leaves stream null, so callers see the same null
			// as for a file that was not found.
			try {
				stream = url.openStream();
			} catch (IOException e) {
			}
		}
		return stream;
	}

	public void setCurrentFile(String filename) {
	}

	public String getCurrentFile() {
		return null;
	}

	public boolean useCache() {
		return false;
	}
}
