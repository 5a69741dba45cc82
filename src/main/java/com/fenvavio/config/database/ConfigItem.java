/*
 * A mutable record of a named configuration with its connection, emulator and refresh flag.
 */
package com.fenvavio.config.database;

public class ConfigItem {
	
	public String name;
	public String connection;
	public String emulator;
	public boolean refresh;
	
	public void init(String name, String connection, String emulator) {
		this.name = name;
		this.connection = connection;
		this.emulator = emulator;
		// Each init clears refresh.
		refresh = false;
	}
}
