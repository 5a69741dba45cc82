/*
 * Picks the linker script handler for a vendor, core, part and nature from the handlers that every
 * registered part-support database offers, and collects their exclude strings. getExtensions
 * gathers the handlers afresh on each call and puts generic-vendor handlers after the specific
 * ones. findEntry walks that list twice, first demanding a part match and then accepting any part.
 * Handler vendor, part and proc values are regexes matched against the target's actual values
 * through matches. Subclasses supply the handler data, and IOHInfo and getpartAlignOverrideValue
 * help them map part names to memory names and alignments.
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.config.Activator;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.info.IMulticoreInfo;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;

public abstract class AbstractLinkerScriptHandler {

    /**
     * Regex that fully matches any non-null vendor text.
     */
    protected static final String GENERIC_VENDOR = ".*";
    protected static final String NATURE_C = "c";
    protected static final String NATURE_CPP = "cpp";
    protected static final String NATURE_BOTH = "both";

    /**
     * A missing target or vendor package gives null; otherwise vendor, chip and core come from the
     * target, and its isInstalled result is passed as isInternalPartSupport.
     */
    public static AbstractLinkerScriptHandler findEntry(final TargetConfig targetConfig, final IProject project, final int nature) {
        if ((targetConfig == null) || (targetConfig.getVendorPackage() == null)) {
            return null;
        }

        return AbstractLinkerScriptHandler.findEntry(targetConfig.getVendorPackage().getVendor(), targetConfig.getCore(),
                targetConfig.getVendorPackage().getChip(), project, nature, targetConfig.isInstalled());
    }

    /**
     * Resolves the TargetConfig by project name; a null project gives null, and a null result from
     * findTargetConfig also ends in null through the overload above.
     */
    public static AbstractLinkerScriptHandler findEntry(final IProject project, final int nature) {
        if (project != null) {
            final TargetConfig tc = TargetConfig.findTargetConfig(project.getName());
            return findEntry(tc, project, nature);
        }
        return null;
    }

    /**
     * Non-null exclude strings of every handler of every database, in database order with
     * duplicates kept; databases returning no handler list are skipped.
     */
    public static List<String> getExcludes() {
        final ArrayList<String> excludeList = new ArrayList<String>();
        for (final AbstractChipConfigurationDatabase db : PartSupportConfiguration.getInstance().getChipVendorDatabases()) {
            final List<AbstractLinkerScriptHandler> scripts = db.getLinkerScripts();
            if (scripts != null) {
                for (final AbstractLinkerScriptHandler lse : scripts) {
                    if (lse.getExclude() != null) {
                        excludeList.add(lse.getExclude());
                    }
                }
            }
        }
        return excludeList;
    }

    /**
     * Non-generic handlers come first in database order and generic ones after them, so within
     * each pass the first-match loops in findEntry prefer a specific vendor over a generic one.
     */
    private static List<AbstractLinkerScriptHandler> getExtensions() {
        final ArrayList<AbstractLinkerScriptHandler> linkerList = new ArrayList<AbstractLinkerScriptHandler>();
        final ArrayList<AbstractLinkerScriptHandler> lseGeneric = new ArrayList<AbstractLinkerScriptHandler>();
        for (final AbstractChipConfigurationDatabase db : PartSupportConfiguration.getInstance().getChipVendorDatabases()) {
            final List<AbstractLinkerScriptHandler> scripts = db.getLinkerScripts();
            if (null != scripts) {
                for (final AbstractLinkerScriptHandler lse : scripts) {
                    if (lse.isGenericVendor()) {
                        lseGeneric.add(lse);
                    } else {
                        linkerList.add(lse);
                    }
                }
            }
        }
        // Add generic parts last
        linkerList.addAll(lseGeneric);
        return linkerList;
    }

    /**
     * Finds entry which match by vendor / part and they have the given nature.
     * Looks first for the entry that matches the vendor and part (and proc),
     * then for an entry in which the vendor (and proc) match, regardless of the part.
     * 
     * @param vendor
     *            The vendor
     * @param core
     *            The core
     * @param partNumber
     *            The part number
     * @param project
     *            The project context
     * @param nature
     *            nature
     * @param isInternalPartSupport
     *            whether the part support is internal
     * @return the entry
     */
    public static AbstractLinkerScriptHandler findEntry(final String vendor, final String core, final String partNumber,
            final IProject project, final int nature, final boolean isInternalPartSupport) {
        final List<AbstractLinkerScriptHandler> lseEntries = AbstractLinkerScriptHandler.getExtensions();

        // This matches exact part
        for (final AbstractLinkerScriptHandler lseEntry : lseEntries) {
            if (lseEntry.matchProjectType(isInternalPartSupport)
                    && AbstractLinkerScriptHandler.matches(lseEntry.getVendor(), vendor)
                    && (lseEntry.getNature() == nature) 
                    && AbstractLinkerScriptHandler.matches(lseEntry.getPart(), partNumber)
                    && lseEntry.matchProject(project)
                    && AbstractLinkerScriptHandler.matches(lseEntry.getProc(), lseEntry.adaptCore(core, project))) {
                return lseEntry;
            }
        }

        // This matches any part
        for (final AbstractLinkerScriptHandler lseEntry : lseEntries) {
            if (lseEntry.matchProjectType(isInternalPartSupport)
                    && AbstractLinkerScriptHandler.matches(lseEntry.getVendor(), vendor)
                    && (lseEntry.getNature() == nature)
                    && lseEntry.matchProject(project)
                    && AbstractLinkerScriptHandler.matches(lseEntry.getProc(), lseEntry.adaptCore(core, project))) {
                return lseEntry;
            }
        }
        return null;
    }

    /** 
     * @return true if spec does not need to do a project specific match
     */
    protected boolean matchProject(final IProject project) {
        // Default accepts every project, including null; subclasses override it to restrict by
        // project.
        return true;
    }

    /**
     * Parses a list such as "A.*,RAM2;B.*,RAM3" into parallel arrays of part regexes and memory
     * names; every semicolon segment must split on commas into exactly two pieces, so an empty
     * pattern string throws.
     */
    protected static class IOHInfo {
        String[] partPattern;
        String[] memoryName;

        public IOHInfo(final String iohPattern) throws Exception {
            final String splitPattern[] = iohPattern.split(";");
            this.partPattern = new String[splitPattern.length];
            this.memoryName = new String[splitPattern.length];
            for (int i = 0; i < splitPattern.length; i++) {
                final String splitPart[] = splitPattern[i].split(",");
                if (splitPart.length != 2) {
                    throw new Exception("Invalid ioh_pattern: " + iohPattern);
                }
                this.partPattern[i] = splitPart[0];
                this.memoryName[i] = splitPart[1];
            }
        }

        /**
         * Returns the memory of the first regex that fully matches part, e.g. "B12" gives "RAM3"
         * with the list above, or null when none matches.
         */
        public String getMemory(final String part) {
            for (int i = 0; i < this.partPattern.length; i++) {
                if (part.matches(this.partPattern[i])) {
                    return this.memoryName[i];
                }
            }
            return null;
        }
    }

    /**
     * base is the handler's regex and comp the actual value: both null match, exactly one null
     * never matches, and otherwise comp must fully match base.
     */
    private static boolean matches(final String base, final String comp) {
        if ((comp == null) && (base == null)) {
            return true;
        }
        if ((base != null) && (comp != null) && (comp.matches(base))) {
            return true;
        }
        return false;
    }

    public abstract int getNature();

    public abstract String getVendor();

    public abstract String getPart();

    public abstract String getProc();

    public abstract IMulticoreInfo getMulticoreInfo();

    public abstract String adaptCore(String core, IProject project);

    public abstract boolean matchProjectType(boolean isInternalPartSupport);

    public abstract String getScriptName();

    public abstract URL getScriptAsUrl(IProject project, String utilitiesDir, String baseName) throws IOException;

    public abstract String getTextAlign();

    public abstract String getBssAlign();

    public abstract String getDataAlign();

    public abstract String getCrpAddress();

    public abstract String getStackSectionName();

    public abstract String getStartSymbol();

    public abstract String getExclude();

    public abstract String getMtbSupported();

    public abstract String getIohMemory(String ioh_pattern);

    public abstract String geteCRP();

    public abstract String getFlashSecurityAddress();
    
    /**
     * Concatenates part and proc, e.g. "AB1" and "M4" into "AB1M4", and returns the preference
     * alignOverrideValue when that text fully matches the alignOverridePattern preference,
     * otherwise the given default; a null part or proc appears in the text as "null".
     */
    protected String getpartAlignOverrideValue(String defaultTextAlign) {
        String alignment = defaultTextAlign;
        // Override handling from product scope settings
        final IPreferenceStore ps = Activator.getDefault().getPreferenceStore();
        final String partAlignOverridePattern = ps.getString("alignOverridePattern"); //$NON-NLS-1$
        final String partProc = this.getPart() + this.getProc();
        if (partProc.matches(partAlignOverridePattern)) {
            alignment = ps.getString("alignOverrideValue"); //$NON-NLS-1$
        }
        return alignment;
    }

    public abstract boolean isGenericVendor();

    public abstract Map<String, String> getAllMetadata();

    public abstract String getMetadata(String key);

}
