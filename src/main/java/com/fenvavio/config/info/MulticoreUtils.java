/*
 * Multicore helpers for Eclipse CDT linker tools. They build option-id patterns for master, slave
 * and user-object options, picking the C++ ids when the tool's nature filter is FILTER_CC and the
 * C ids otherwise, and find a tool's options by those patterns. They also derive per-core section
 * names and decide whether a project is a multicore master, slave or standalone project. That
 * decision combines the linker's slave option value with the core count taken from the project's
 * linker script handler and target config. Auto-debug settings are read from a preference store.
 */
package com.fenvavio.config.info;

import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.TargetConfigDatabase;
import com.fenvavio.config.database.partssupport.AbstractLinkerScriptHandler;
import com.fenvavio.config.info.IMulticoreInfo.MulticoreType;
import com.fenvavio.utils.general.BuildUtils;
import com.fenvavio.utils.general.ProjectUtils;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.RegexListEditor;

import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;

public class MulticoreUtils {
	public static final String VECTOR_START_SYMBOL = "__vectors_start__";

	public static final String DATA_START_SYMBOL = "__start_data";

	public static final String DATA_END_SYMBOL = "__end_data";

	public static final String EXTRA_ARG_MULTICORE_MASTER = "multicore.master";

	public static final String EXTRA_ARG_MULTICORE_SLAVE = "multicore.slave";

	public static final String CPP_MULTICORE_USEROBJS_OPT = "com.fenvavio.advproject.link.cpp.multicore.master.userobjs";

	public static final String GCC_MULTICORE_USERSOBJS_OPT = "com.fenvavio.advproject.link.gcc.multicore.master.userobjs";

	private static final String GCC_MULTICORE_SLAVE_OPT = "com.fenvavio.advproject.link.gcc.multicore.slave";

	private static final String GCC_MULTICORE_MASTER_OPT = "com.fenvavio.advproject.link.gcc.multicore.master";

	private static final String CPP_MULTICORE_SLAVE_OPT = "com.fenvavio.advproject.link.cpp.multicore.slave";

	private static final String CPP_MULTICORE_MASTER_OPT = "com.fenvavio.advproject.link.cpp.multicore.master";

	/**
	 * These ids end in ".*" and are used as regular expressions by getOption, so they match any
	 * option id that begins with the base id; the dots inside also match any character.
	 */
	private static final String CPP_MULTICORE_SLAVE = CPP_MULTICORE_SLAVE_OPT + ".*";

	private static final String GCC_MULTICORE_SLAVE = GCC_MULTICORE_SLAVE_OPT + ".*";

	private static final String CPP_MULTICORE_MASTER = CPP_MULTICORE_MASTER_OPT + ".*";

	private static final String GCC_MULTICORE_MASTER = GCC_MULTICORE_MASTER_OPT + ".*";

	private static final String CPP_MULTICORE_USEROBJS = CPP_MULTICORE_USEROBJS_OPT + ".*";

	private static final String GCC_MULTICORE_USERSOBJS = GCC_MULTICORE_USERSOBJS_OPT + ".*";

	private static final String CORE = ".core_";

	/**
	 * A null tool falls back to the C pattern; the three get*OptionId methods all choose this way.
	 */
	public static String getMasterOptionId(ITool tool) {
		String optionId = GCC_MULTICORE_MASTER;
		if(tool != null && tool.getNatureFilter() == ITool.FILTER_CC) {
			optionId = CPP_MULTICORE_MASTER; 
		}
		
		return optionId;
	}

	/**
	 * Both id and option ids are lower-cased, and id is applied as a whole-string regex. The
	 * result is the first matching option in getOptions order, returned through
	 * getOptionToSet(option, false); null is returned when tool is null or nothing matches.
	 */
	public static IOption getOption(String id, ITool tool) throws BuildException {
		if(tool != null) {
			for(IOption option : tool.getOptions()) {
				String lowerId = id.toLowerCase();
				String matchId = option.getId().toLowerCase();
				if(matchId.matches(lowerId)) {
					
					return tool.getOptionToSet(option, false);
				}
			}
		}
		return null;
	}

	/**
	 * Order matters: the userobjs ids also contain "master" ("multicore.master.userobjs"), and
	 * they classify as USEROBJS only because that test runs first.
	 */
	public static MulticoreOptionType getOptionType(IOption option) {
		if(option.getId().contains("userobjs"))
			return MulticoreOptionType.USEROBJS;
		if(option.getId().contains("slave"))
			return MulticoreOptionType.SLAVE;
		if(option.getId().contains("master"))
			return MulticoreOptionType.MASTER;
		if(option.getId().contains("empty"))
			return MulticoreOptionType.EMPTY;
		return MulticoreOptionType.UNKNOWN;
	}

	public static String getSlaveDataSectionNames(MulticoreSlavesInfo slave) {
		if(slave != null) {
			return getSlaveDataSectionNames(slave.getName());
		}
		return null;
	}

	/**
	 * slave must be non-null; "M4" gives ".core_m4.data".
	 */
	public static String getSlaveDataSectionNames(String slave) {
		return CORE.concat(slave.toLowerCase()).concat(".data");
	}

	/**
	 * Returns the first slave whose link section equals the memory's name or alias exactly
	 * (case-sensitive), or null if none does.
	 */
	public static MulticoreSlavesInfo getSlaveInfo(ConfigMemory cm, final MulticoreSlavesInfo[] slavesInfo) {
		String cmName = cm.getName();
		final String cmAlias = cm.getAlias();
		for(MulticoreSlavesInfo element : slavesInfo) {
			if(element.getLinkSection().equals(cmName) || element.getLinkSection().equals(cmAlias))
				return element;
		}
		return null;
	}

	public static String getSlaveOptionId(ITool tool) {
		String optionId = GCC_MULTICORE_SLAVE;
		if(tool != null && tool.getNatureFilter() == ITool.FILTER_CC) {
			optionId =  CPP_MULTICORE_SLAVE;
		}
		
		return optionId;
	}

	public static String getSlaveTextSectionName(MulticoreSlavesInfo slave) {
		if(slave != null) {
			return getSlaveTextSectionName(slave.getName());
		}
		return null;
	}

	public static String getSlaveTextSectionName(String slave) {
		return CORE.concat(slave.toLowerCase());
	}

	public static String getUserobjsOptionId(ITool tool) {
		String optionId = GCC_MULTICORE_USERSOBJS;
		if(tool != null && tool.getNatureFilter() == ITool.FILTER_CC) {
			optionId = CPP_MULTICORE_USEROBJS;
		}
		return optionId;
	}

	/**
	 * null is returned as is; every non-word character becomes "_", so ".core_m4.data" becomes
	 * "_core_m4_data".
	 */
	public static String normalize(String name) {
		return name == null ? name : name.replaceAll("\\W", "_");
	}
 
	/**
	 * The single-type overloads wrap mcType in a one-element array and return index 0; this one
	 * uses the project's active build configuration.
	 */
	public static boolean isMulticoreProject(IProject project, MulticoreType mcType) {
		return isMulticoreProject(project, new MulticoreType[] {mcType}, BuildUtils.getActiveBuildConfig(project))[0];
	}
	 
	public static boolean isMulticoreProject(IProject project, MulticoreType mcType, IConfiguration buildConfig) {
		return isMulticoreProject(project, new MulticoreType[] {mcType}, buildConfig)[0];
	}
	 
	/**
	 * Checks, for each requested type, whether the project's linker settings make it a
	 * multicore master, slave or standalone project on a chip with more than one core.
	 * 
	 * @param project
	 * @param mcTypes
	 * @param buildConfig
	 * @return one result per entry of mcTypes
	 */
	public static boolean[] isMulticoreProject(IProject project, MulticoreType[] mcTypes, IConfiguration buildConfig) {
		// Every slot starts false, so each early exit reports false for all types. That covers a
		// null config, an inaccessible project, no linker, a missing option, or a logged
		// exception.
		boolean[] mcTypesRet = new boolean[mcTypes.length];
		
		if(buildConfig != null && project.isAccessible()) {
			try {
				ITool linkerTool = ProjectUtils.getLinker(buildConfig, project);
				if(linkerTool != null) {
					try {
						// Here C++ is chosen from the project nature, not the tool filter, and
						// exact option ids are used instead of the regex patterns.
						boolean isCpp = project.hasNature("org.eclipse.cdt.core.ccnature");

						IOption slaveOption = linkerTool.getOptionById(isCpp ? CPP_MULTICORE_SLAVE_OPT : GCC_MULTICORE_SLAVE_OPT);
						if(slaveOption != null) {
							slaveOption = linkerTool.getOptionToSet(slaveOption, false);
						}
						IOption masterOption = linkerTool.getOptionById(isCpp ? CPP_MULTICORE_MASTER_OPT : GCC_MULTICORE_MASTER_OPT);
						if(masterOption != null) {
							masterOption = linkerTool.getOptionToSet(masterOption, false);
						}

						if(slaveOption != null && masterOption != null) {
							// Only the slave option's value decides the role: "" means standalone,
							// "Master" means master, and any other value such as "M0" means slave.
							// The master option must exist, but its value is not read.
							boolean isSlave = !slaveOption.getStringValue().isEmpty() && !"Master".equals(slaveOption.getStringValue());
							boolean isMaster = !slaveOption.getStringValue().isEmpty() && "Master".equals(slaveOption.getStringValue());
							boolean isStandAlone = slaveOption.getStringValue().isEmpty();

							boolean isMulticore = isMulticoreBySDK(project, linkerTool);

							// Requested types other than MASTER, SLAVE and STANDALONE keep false.
							for (int i = 0; i < mcTypes.length; i++) {
								if(MulticoreType.MASTER.equals(mcTypes[i]))
									mcTypesRet[i] = isMulticore && isMaster && !isSlave;
								else if(MulticoreType.SLAVE.equals(mcTypes[i]))
									mcTypesRet[i] = isMulticore && isSlave && !isMaster;
								else if(MulticoreType.STANDALONE.equals(mcTypes[i]))
									mcTypesRet[i] = isMulticore && isStandAlone;
							}

							return mcTypesRet;
						}
					} catch (BuildException e) {
						Reporter.log(e);
					}
				}
			} catch (CoreException e) {
				Reporter.log(e);
			}
		}

		return mcTypesRet;
	}

	/**
	 * True only when a linker script handler exists for the project and the tool's nature filter,
	 * that handler supplies multicore info, a target config is found by project name, and its chip
	 * reports more than one core.
	 */
	private static boolean isMulticoreBySDK(IProject project, ITool tool) {
		boolean isMulticore = false;

		TargetConfig tc = TargetConfig.findTargetConfig(project.getName());
	
		IMulticoreInfo mci = null;
		AbstractLinkerScriptHandler lse = AbstractLinkerScriptHandler.findEntry(project, tool.getNatureFilter());
		if(lse != null) {
			mci = lse.getMulticoreInfo();
		}

		if(mci != null && lse != null && tc != null) {
			isMulticore = mci.getNumCores(tc.getVendorPackage().getChip()) > 1;
		}

		return isMulticore;
	}

	public enum MulticoreOptionType {
		MASTER, SLAVE, USEROBJS, EMPTY, UNKNOWN
	}

	public static int getAutoMulticoreDelay(IPreferenceStore store) {
		return store.getInt("autodebug.delay");
	}

	/**
	 * Returns false when "autodebug.enable" is off. Otherwise it lower-cases the target's vendor
	 * package text and returns false if any non-empty exclusion regex, also lower-cased, matches
	 * it; an empty or absent list returns true. Without a target config the name is "", so only
	 * patterns matching the empty string exclude.
	 */
	public static boolean isAutoDebugEnabled(IProject project, IPreferenceStore store) {
		if(!store.getBoolean("autodebug.enable")) {
			return false;
		}
		
		TargetConfig targetConfig =	TargetConfigDatabase.getDefault().findTargetConfig(project.getName());
		String targetName = targetConfig == null ? "" : targetConfig.getVendorPackage().getText().toLowerCase();
		
		String regexList = store.getString("autodebug.exclude.list");
		
		if(regexList != null && !regexList.isEmpty()) {
			for(String regex : RegexListEditor.parse(regexList)) {
				// Pattern.matches needs the whole name to match, so "abc" does not exclude "abcd"
				// but "abc.*" does.
				if(!regex.isEmpty() && Pattern.matches(regex.toLowerCase(), targetName)) {
					return false;
				}
			}
			
			return true;
		}
		
		return true;
	}
}
