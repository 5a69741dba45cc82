/*
 * Answers questions about a single chip memory, found by name or alias in the array given at
 * construction. Each lookup scans the array in order and uses the first memory whose alias or name
 * equals the argument. isRAM, isFlash, size and location throw an Exception when nothing matches,
 * while exists returns false instead.
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.config.database.ConfigMemory;

/**
 * Macro utils class. This class exposes chip memory properties to FreeMarker context.
 * This way macros will not need to be added one by one as we add more data to 
 * ConfigMemory, just update this class instead.
 *
 */
public class MemUtils {

	public final static String MEM_UTILS_NS = "MemUtils";
	
	/**
	 * Held as given, not copied, so lookups see the array's current contents.
	 */
	private ConfigMemory[] configMemory;
	
	public MemUtils(ConfigMemory[] configMemory) {
		this.configMemory = configMemory;
	}
	
	public boolean isRAM(String nameOrAlias) throws Exception {
		for (ConfigMemory memory : configMemory) {
			if (memory.getAlias().equals(nameOrAlias) || memory.getName().equals(nameOrAlias)) {
				return memory.isRAM();
			}
		}
		// The message echoes the requested name, so a template error shows which memory was
		// missing.
		throw new Exception("Memory name of alias not found: " + nameOrAlias);
	}

	public boolean isFlash(String nameOrAlias) throws Exception {
		for (ConfigMemory memory : configMemory) {
			if (memory.getAlias().equals(nameOrAlias) || memory.getName().equals(nameOrAlias)) {
				return memory.isFlash();
			}
		}
		throw new Exception("Memory name of alias not found: " + nameOrAlias);
	}

	public long size(String nameOrAlias) throws Exception {
		for (ConfigMemory memory : configMemory) {
			if (memory.getAlias().equals(nameOrAlias) || memory.getName().equals(nameOrAlias)) {
				return memory.getSize();
			}
		}
		throw new Exception("Memory name of alias not found: " + nameOrAlias);
	}

	public long location(String nameOrAlias) throws Exception {
		for (ConfigMemory memory : configMemory) {
			if (memory.getAlias().equals(nameOrAlias) || memory.getName().equals(nameOrAlias)) {
				return memory.getLocation();
			}
		}
		throw new Exception("Memory name of alias not found: " + nameOrAlias);
	}

	/**
	 * Lets templates test a name before calling the lookups that throw.
	 */
	public boolean exists(String nameOrAlias) {
		for (ConfigMemory memory : configMemory) {
			if (memory.getAlias().equals(nameOrAlias) || memory.getName().equals(nameOrAlias)) {
				return true;
			}
		}
		return false;
	}
}
