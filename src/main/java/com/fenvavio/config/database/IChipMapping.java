/*
 * Declares chip-name mapping: whether a name is mapped, its mapped form, and whether a cache
 * refresh is needed.
 */
package com.fenvavio.config.database;

public interface IChipMapping {
    public boolean isMapped(String chipName);
    public String mapChipName(String chipName);
    public boolean requiresCacheRefresh(String mappedChipName, String lastMappedChipName);
}
