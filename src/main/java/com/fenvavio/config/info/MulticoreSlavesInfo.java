/*
 * Parses a semicolon-separated list of slave-core entries, each in the form
 * name,objectPath,linkSection,runtimeSection with an optional fifth enabled flag, into objects,
 * and formats them back into the same text. Entries named None or Master (any case) are built but
 * dropped by parse. Each entry is written with a trailing semicolon, so an array's entries
 * concatenate into a string that parse can read back. Section and symbol names come from
 * MulticoreUtils and derive from the entry's name.
 */
package com.fenvavio.config.info;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MulticoreSlavesInfo {
	
	public static boolean containsName(MulticoreSlavesInfo slave, MulticoreSlavesInfo [] slaves) {
		if(getName(slave, slaves) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the first element whose name equals slave's name ignoring case, or null;
	 * containsName relies on that null. Neither slave nor slaves may be null.
	 */
	public static MulticoreSlavesInfo getName(MulticoreSlavesInfo slave, MulticoreSlavesInfo [] slaves) {
		for(MulticoreSlavesInfo other : slaves) {
			if(slave.getName().equalsIgnoreCase(other.getName()))
				return other;
		}
		return null;
	}
	
	public static MulticoreSlavesInfo [] parse(String option) {
		ArrayList<MulticoreSlavesInfo> slavesInfo = new ArrayList<MulticoreSlavesInfo>();
		if(option != null && !option.trim().isEmpty()) {
			// String.split discards trailing empty pieces, so the final semicolon written by
			// toOptionString adds no entry: "M4,a.o,SRAM,RUN;" yields one piece.
			String [] slaves = option.split(";");
			for(String slave : slaves) {
				MulticoreSlavesInfo info = new MulticoreSlavesInfo(slave);
				if(info.isValid()) {
					slavesInfo.add(info);
				}
			}
		}

		return slavesInfo.toArray(new MulticoreSlavesInfo[0]);
	}
	
	/**
	 * Unlike the String overload, which returns an empty array for null or blank input, this one
	 * needs a non-null array.
	 */
	public static MulticoreSlavesInfo [] parse(String [] slaves) {
		ArrayList<MulticoreSlavesInfo> slavesInfo = new ArrayList<MulticoreSlavesInfo>();
		
		for(String slave : slaves) {
			MulticoreSlavesInfo info = new MulticoreSlavesInfo(slave);
			if(info.isValid()) {
				slavesInfo.add(info);
			}
		}

		return slavesInfo.toArray(new MulticoreSlavesInfo[0]);
	}
	
	public static String toOptionString(MulticoreSlavesInfo [] slaves) {
		StringBuilder sb = new StringBuilder();
		
		if(slaves != null) {
			for(MulticoreSlavesInfo slave : slaves) {
				sb.append(slave.toOptionString());
			}
		}
		
		return sb.toString();
	}
	
	private final String name;
	private String objectPath, linkSection, runtimeSection;
	private boolean enabled, valid;
	
	/**
	 * optionValue must be non-null. With fewer than four comma-separated values, the path and
	 * section fields stay null (the getters return "") and enabled stays false; "M0,c.o,SRAM1,RAM"
	 * gives enabled true, "M0,c.o,SRAM1,RAM,false" gives false.
	 */
	public MulticoreSlavesInfo(String optionValue) {
		valid = false;
		String [] values = optionValue.trim().split(",");
		name = values[0].trim();
		
		// A name of None or Master marks the entry invalid, so parse skips it and isEnabled
		// reports false.
		valid = !name.equalsIgnoreCase("None") && !name.equalsIgnoreCase("Master");
		
		if(values.length >= 4) {
			objectPath = values[1].trim();
			linkSection = values[2].trim();
			runtimeSection = values[3].trim();
			enabled = values.length > 4 ? Boolean.parseBoolean(values[4]) : true;
		}		
	}
	
	public String getLinkSection() {
		return linkSection == null ? "" : linkSection;
	}
	
	public String getName() {
		return name == null ? "" : name;
	}
	
	public String getObjectPath() {
		return objectPath == null ? "" : objectPath;
	}
	
	public String getRawObjectPath() {
		String path = getObjectPath();
		 
		// Unwraps a workspace_loc variable case-insensitively: "${workspace_loc:/proj/x.o}"
		// returns "/proj/x.o", and any other path is returned unchanged.
		Pattern p = Pattern.compile("(?i)\\$\\{workspace_loc:(.*)\\}");
	    Matcher m = p.matcher(path);
	     
	    if(m.matches()) {
	    	return m.group(1);
	    }
		
		return path;
	}
	
	public String getRuntimeSection() {
		return runtimeSection == null ? "" : runtimeSection;
	}
	
	public boolean isEnabled() {
		if(isValid() && enabled)
			return true;
		return false;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setLinkSection(String linkSection) {
		this.linkSection = linkSection;
	}
	
	public void setObjectPath(String objectPath) {
		this.objectPath = objectPath;
	}
	
	/**
	 * For name "M4" the text section is ".core_m4"; the normalized form replaces non-word
	 * characters, giving "_core_m4".
	 */
	public String getTextSection() {
		return MulticoreUtils.getSlaveTextSectionName(this);
	}
	public String getTextSectionNormalized() {
		return MulticoreUtils.normalize(getTextSection());
	}
	public String getDataStartSymbol() {
		return MulticoreUtils.DATA_START_SYMBOL;
	}
	public String getDataEndSymbol() {
		return MulticoreUtils.DATA_END_SYMBOL;
	}
	
	/**
	 * The fifth field writes isEnabled rather than the raw flag, so an invalid entry is always
	 * written as false.
	 */
	public String toOptionString() {
		return String.format("%s,%s,%s,%s,%b;",
			getName(), getObjectPath(), getLinkSection(), getRuntimeSection(), isEnabled());
	}
	
	public String toString() {
		return String.format("name=%s objectPath=%s linkSection=%s runtimeSection=%s textSection=%s textSectionNormalized=%s dataStartSymbol=%s dataEndSymbol=%s enabled=%b;",
				getName(), getObjectPath(), getLinkSection(), getRuntimeSection(),
				getTextSection(), getTextSectionNormalized(), getDataStartSymbol(), getDataEndSymbol(),
				isEnabled());
	}
}
