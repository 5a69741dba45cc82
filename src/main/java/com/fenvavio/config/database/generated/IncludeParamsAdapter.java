/*
 * JAXB adapter that resolves an include element by treating its href as a full URL and parsing the
 * target as Varparams. A malformed href throws from new URL before the try block, so that error
 * reaches JAXB. Errors while reading or parsing are logged and give null for that include.
 * External entities are turned off for the included file.
 */
package com.fenvavio.config.database.generated;

import com.fenvavio.utils.general.Reporter;

import java.io.InputStream;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class IncludeParamsAdapter extends XmlAdapter<IncludeParamsAdapter.Include, Varparams> {
	
	private JAXBContext jc;
	
	public IncludeParamsAdapter() {
		super();
        try {
        	jc = JAXBContext.newInstance(Varparams.class.getPackageName(), Varparams.class.getClassLoader());
		} catch (Exception e) { throw new RuntimeException(e); }
	}

    public static class Include {
        @XmlAttribute
        public String href;
    }

	@Override
	public Varparams unmarshal(Include v) throws Exception {
		URL url = new URL(v.href); 
		Unmarshaller unmarshaller = jc.createUnmarshaller();
		try (InputStream in = url.openStream()) {
	        XMLInputFactory xif = XMLInputFactory.newFactory();
	        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	        XMLStreamReader reader = xif.createXMLStreamReader(in);
	        Varparams p = unmarshaller.unmarshal(reader, Varparams.class).getValue();
	        reader.close();
	        return p;
        } catch (Exception e) { 
        	Reporter.log(e);
        	return null; 
        }
	}

	@Override
	public Include marshal(Varparams v) throws Exception {
		return null;
	}
}
