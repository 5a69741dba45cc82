/*
 * JAXB adapter that replaces an XInclude element with the parameters it refers to. The href is
 * looked up in the bundles that contribute to the dbgcfg extension point and parsed with StAX.
 * Each adapter builds one JAXB context in its constructor and reuses it for every include it
 * resolves. Failures while reading or parsing are logged, and that include becomes null instead of
 * aborting the outer parse.
 */
package com.fenvavio.config.database.generated;

import com.fenvavio.utils.general.Reporter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Resolves an include element by loading the referenced parameters file
 * from the bundles contributing to the dbgcfg extension point.
 */
public class IncludeParametersAdapter extends XmlAdapter<IncludeParametersAdapter.IncludeP, Varparameters> {

    private JAXBContext jc;

    public IncludeParametersAdapter() {
        super();
        try {
            // The context covers the whole generated package, loaded through the class's own
            // loader; a failure here is rethrown unchecked.
            jc = JAXBContext.newInstance(Varparameters.class.getPackageName(), Varparameters.class.getClassLoader());
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public static class IncludeP {
        @XmlAttribute
        public String href;
    }

    @Override
    public Varparameters unmarshal(IncludeP v) throws Exception {
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        try (InputStream in = getStream(v.href)) {
	        XMLInputFactory xif = XMLInputFactory.newFactory();
	        // External entities are turned off on the StAX factory before the included file is
	        // parsed.
	        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	        XMLStreamReader reader = xif.createXMLStreamReader(in);
	        Varparameters p = unmarshaller.unmarshal(reader, Varparameters.class).getValue();
	        reader.close();
	        return p;
        } catch (Exception e) {
        	Reporter.log(e);
        	return null;
        }
    }

    @Override
    public IncludeP marshal(Varparameters v) throws Exception {
        return null;
    }

	/**
	 * Walks the extensions in registry order. For each contributing bundle it tries
	 * "dbgcfg/<href>" and then "<href>" at the bundle root, so an href of "a.xml" checks
	 * "dbgcfg/a.xml" and then "a.xml". The first entry found ends both loops. It returns null when
	 * nothing matches or the stream cannot be opened.
	 */
	public InputStream getStream(String href) {
		URL url = null;
		InputStream stream = null;
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		IExtensionPoint ep = reg.getExtensionPoint("com.fenvavio.ctrlcenter.dbgcfg"); //$NON-NLS-1$
		for (IExtension ext : ep.getExtensions()) {
			Bundle bundle = Platform.getBundle(ext.getNamespaceIdentifier());
			for (String element : new String[] {"dbgcfg/", ""}) { //$NON-NLS-1$ //$NON-NLS-2$
				IPath path = new Path(element);
				path = path.append(href);
				url = bundle.getEntry(path.toPortableString());
				if (url != null)
					break;
			}
			if (url != null)
				break;
		}
		if (url != null)
			try {
				stream = url.openStream();
			} catch (IOException e) { /* ignore */ }
		return stream;
	}
}
