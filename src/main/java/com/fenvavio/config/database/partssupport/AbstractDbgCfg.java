/*
 * Base for the debug configuration descriptions that a part-support database lists; subclasses
 * supply identity, matching and launch adaptation, while this class adds a readable toString and
 * an empty default connect script.
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.TargetConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public abstract class AbstractDbgCfg {

    public static enum DebugConnection {
        SWD, JTAG, SWD_JTAG, UNKNOWN
    }

    /**
     * Group 1 holds a dotted three-number version found anywhere in the text, e.g. "Version 1.2.3
     * build" gives "1.2.3".
     */
    protected static final Pattern VERSION_PATTERN = Pattern.compile(".*([0-9]+\\.[0-9]+\\.[0-9]+).*");

    @Override
    public String toString() {
        // Produces text like "Name(SWD): Vendor/Chip/Proc ()" when no multicore config is set;
        // getDebugConnection must not return null here.
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getName());
        sb.append("(" + this.getDebugConnection().toString() + ")");
        sb.append(": ");
        sb.append(this.getVendor()).append("/");
        sb.append(this.getChip()).append("/");
        sb.append(this.getProcessor()).append(" (");
        sb.append(this.getMulticoreConfig() == null ? "" : this.getMulticoreConfig()).append(")");
        return sb.toString();
    }

    public abstract String getName();

    public abstract DebugConnection getDebugConnection();

    public abstract boolean matchesVersion(String versionString);

    public abstract String getId();

    public abstract String getVendor();

    public abstract String getProcessor();

    public abstract String getChip();

    public abstract String getMulticoreConfig();

    public abstract URL getHrefAsUrl();

    public abstract Class getDbClass();

    public abstract boolean isNull();

    public abstract boolean isGenericVendor();

    public abstract String adaptCommand(TargetConfig target, String command);

    public abstract void adaptConfig(TargetConfig target, ILaunchConfigurationWorkingCopy cfg, boolean updateMode);

    public abstract String getProductInclude();

    public abstract String getProductExclude();

    public abstract boolean invokeRequiredHandler(ILaunchConfiguration cfg, ArrayList<Properties> missingList);

    /**
     * Default for configurations without a connect script: an empty string, not null.
     */
    public String getConnectScript(final IProject project, final ChipVendor entry) {
        return "";
    }

}
