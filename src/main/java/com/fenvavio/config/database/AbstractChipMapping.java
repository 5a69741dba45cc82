package com.fenvavio.config.database;

/**
 * Maps chip names through a table supplied by the subclass. The first entry whose original equals
 * the input wins.
 */
public abstract class AbstractChipMapping implements IChipMapping {
	public static class ChipMapping {
		String original;
		String mapped;
		
		public ChipMapping(String original, String mapped) {
			this.original = original;
			this.mapped = mapped;
		}
		
		boolean matches(String org) {
			// Exact, case-sensitive match. A null input throws NullPointerException.
			return org.equals(original);
		}
		
		public String getMapped() {
			return mapped;
		}
	}	

	/**
	 * Chip name mappings supplied by the subclass.
	 */
	public abstract ChipMapping[] getChipMapping();
	
	@Override
	public String mapChipName(String original) {
		for (ChipMapping element : getChipMapping()) {
			if (element.matches(original)) {
				return element.getMapped();
			}
		}
		
		// Null means no mapping, so callers check isMapped first.
		return null;
	}

	@Override
	public boolean isMapped(String original) {
		for (ChipMapping element : getChipMapping()) {
			if (element.matches(original)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * See if we need to refresh the cache based on the discovered data
	 * by default just see if the chip string changed.
	 */
    @Override
	public boolean requiresCacheRefresh(String original, String mapped) {
		// A refresh is needed exactly when mapping changed the name. The original must be
		// non-null.
		return !original.equals(mapped);
	}
}
