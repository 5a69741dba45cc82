// Implementation behind the stand-in for CDT's ICProjectDescription: the project's .cproject file held as a DOM.
package com.fenvavio.stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.core.settings.model.WriteAccessException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>&lt;cproject&gt;</code> holds project-level <code>&lt;storageModule moduleId=".."&gt;</code> elements; the one with
 * moduleId <code>org.eclipse.cdt.core.settings</code> holds the <code>&lt;cconfiguration id name&gt;</code> entries.
 */
public class XmlDescription implements ICProjectDescription {
	private static final String FILE = ".cproject", MODULE = "storageModule", MODULE_ID = "moduleId"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private final IProject project;
	private final Document doc;
	private final boolean readOnly;

	private XmlDescription(IProject project, Document doc, boolean readOnly) {
		this.project = project;
		this.doc = doc;
		this.readOnly = readOnly;
	}

	/** @return the description read from the project's .cproject, null when there is none */
	public static XmlDescription load(IProject project, boolean write) {
		IFile file = project.getFile(FILE);
		if (!file.exists()) {
			return null;
		}
		try (InputStream in = file.getContents(true)) {
			return new XmlDescription(project, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in), !write);
		} catch (Exception e) {
			Platform.getLog(XmlDescription.class).log(Status.error("Cannot read " + file.getFullPath(), e)); //$NON-NLS-1$
			return null;
		}
	}

	/** Writes the description into the project's .cproject. */
	public void save(IProject target) throws CoreException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		} catch (TransformerException e) {
			throw new CoreException(Status.error(e.getMessage(), e));
		}
		target.getFile(FILE).write(out.toByteArray(), true, false, true, null);
	}

	/** Refuses changes to a read-only description. */
	void checkWrite() {
		if (readOnly) {
			throw new IllegalStateException(new WriteAccessException());
		}
	}

	Element module(String id) {
		for (Element module : XmlStorage.elements(doc.getDocumentElement(), MODULE)) {
			if (id.equals(module.getAttribute(MODULE_ID))) {
				return module;
			}
		}
		return null;
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public ICConfigurationDescription[] getConfigurations() {
		Element settings = module("org.eclipse.cdt.core.settings"); //$NON-NLS-1$
		return settings == null ? new ICConfigurationDescription[0]
				: XmlStorage.elements(settings, "cconfiguration").stream().map(c -> new XmlConfiguration(this, c)) //$NON-NLS-1$
						.toArray(ICConfigurationDescription[]::new);
	}

	/** @return the first configuration */
	@Override
	public ICConfigurationDescription getActiveConfiguration() {
		// Unlike CDT, which tracks which configuration is active and returns that one, this stub
		// ignores any active marking and returns whichever cconfiguration element comes first in
		// the .cproject.
		ICConfigurationDescription[] configurations = getConfigurations();
		return configurations.length > 0 ? configurations[0] : null;
	}

	@Override
	public ICStorageElement getStorage(String id, boolean create) throws CoreException {
		Element module = module(id);
		if (module == null && create) {
			if (readOnly) {
				throw new WriteAccessException();
			}
			module = doc.createElement(MODULE);
			module.setAttribute(MODULE_ID, id);
			doc.getDocumentElement().appendChild(module);
		}
		return module == null ? null : new XmlStorage(this, module);
	}
}
