/*
 * Reads every <linker> element of a linker data file into handlers that answer linker-script
 * queries from the element's attributes. An element whose nature lists several comma-separated
 * values gives one handler per value, and these handlers share one attribute map. Each handler
 * also serves as its own multicore information, with the core count taken from the "cores" and
 * "part" attributes.
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.config.info.IMulticoreInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IProject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Linker-script handler of the parts of a chip directory. Its values are the attributes
 * of a &lt;linker&gt; element of the directory's linker data file (one handler per nature).
 */
public class DirLinkerScriptHandler extends AbstractLinkerScriptHandler implements IMulticoreInfo {

	/**
	 * The attribute map is shared with the other handlers of the same element.
	 */
	private final Map<String, String> metadata;
	/**
	 * This holds the position in (NATURE_C, NATURE_CPP, NATURE_BOTH), or -1 for any other text.
	 */
	private final int nature;

	public DirLinkerScriptHandler(Map<String, String> metadata, String nature) {
		this.metadata = metadata;
		// index = ITool.FILTER_C, FILTER_CC, FILTER_BOTH
		this.nature = Arrays.asList(NATURE_C, NATURE_CPP, NATURE_BOTH).indexOf(nature);
	}

	/** @return the handlers of the linker data file */
	public static List<AbstractLinkerScriptHandler> load(File file) throws Exception {
		List<AbstractLinkerScriptHandler> handlers = new ArrayList<AbstractLinkerScriptHandler>();
		// getElementsByTagName finds <linker> elements at any depth, in document order.
		NodeList linkers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("linker"); //$NON-NLS-1$
		for (int i = 0; i < linkers.getLength(); i++) {
			NamedNodeMap attributes = linkers.item(i).getAttributes();
			Map<String, String> metadata = new HashMap<String, String>();
			for (int j = 0; j < attributes.getLength(); j++) {
				metadata.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
			}
			// Every <linker> element needs a nature attribute; for example, "c,cpp" gives two
			// handlers with the same map.
			for (String nature : metadata.get("nature").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$
				handlers.add(new DirLinkerScriptHandler(metadata, nature));
			}
		}
		return handlers;
	}

	/** @return the "cores" value for the chips of this handler's part pattern, else 1 */
	public int getNumCores(String chip) {
		String cores = getMetadata("cores"); //$NON-NLS-1$
		// The part attribute is a regular expression that must match the whole chip name: with
		// part "LPC43.*" and cores "2", "LPC4357" gives 2 and "LPC1768" gives 1. The value of
		// cores must be a decimal integer.
		return cores != null && chip != null && chip.matches(getPart()) ? Integer.parseInt(cores) : 1;
	}

	public int getNature() {
		return nature;
	}

	public String getVendor() {
		return getMetadata("vendor"); //$NON-NLS-1$
	}

	public String getPart() {
		return getMetadata("part"); //$NON-NLS-1$
	}

	public String getProc() {
		return getMetadata("proc"); //$NON-NLS-1$
	}

	public IMulticoreInfo getMulticoreInfo() {
		// The handler itself answers the core-count queries.
		return this;
	}

	public String adaptCore(String core, IProject project) {
		// The core name is passed through unchanged.
		return core;
	}

	public boolean matchProjectType(boolean isInternalPartSupport) {
		// This matches exactly when the caller asks about an internal part support.
		return isInternalPartSupport;
	}

	public String getScriptName() {
		return getMetadata("script"); //$NON-NLS-1$
	}

	public URL getScriptAsUrl(IProject project, String utilitiesDir, String baseName) throws IOException {
		// The script attribute is resolved against utilitiesDir and returned as a file URL.
		return new File(utilitiesDir, getScriptName()).toURI().toURL();
	}

	public String getTextAlign() {
		// Only the text alignment goes through the inherited override; the other alignments return
		// the attribute as written.
		return getpartAlignOverrideValue(getMetadata("text_align")); //$NON-NLS-1$
	}

	public String getBssAlign() {
		return getMetadata("bss_align"); //$NON-NLS-1$
	}

	public String getDataAlign() {
		return getMetadata("data_align"); //$NON-NLS-1$
	}

	public String getCrpAddress() {
		return getMetadata("crp_address"); //$NON-NLS-1$
	}

	public String getStackSectionName() {
		return getMetadata("stack_section"); //$NON-NLS-1$
	}

	public String getStartSymbol() {
		return getMetadata("start_symbol"); //$NON-NLS-1$
	}

	public String getExclude() {
		return getMetadata("exclude"); //$NON-NLS-1$
	}

	public String getMtbSupported() {
		return getMetadata("mtb_supported"); //$NON-NLS-1$
	}

	public String getIohMemory(String ioh_pattern) {
		return getMetadata("ioh_memory"); //$NON-NLS-1$
	}

	public String geteCRP() {
		return getMetadata("ecrp"); //$NON-NLS-1$
	}

	public String getFlashSecurityAddress() {
		return getMetadata("flash_security_address"); //$NON-NLS-1$
	}

	public boolean isGenericVendor() {
		// A missing vendor attribute gives false.
		return GENERIC_VENDOR.equals(getVendor());
	}

	public Map<String, String> getAllMetadata() {
		// This returns the live shared map, so a change shows in every handler of the same
		// element.
		return metadata;
	}

	public String getMetadata(String key) {
		// The result is null for an absent attribute, which is what every getter here returns in
		// that case.
		return metadata.get(key);
	}
}
