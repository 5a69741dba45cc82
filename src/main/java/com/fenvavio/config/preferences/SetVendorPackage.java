/*
 * Temporarily switches the vendor and package preferences, then puts back the values saved when
 * the single shared instance was first created.
 */
package com.fenvavio.config.preferences;

import com.fenvavio.config.Activator;

import org.eclipse.jface.preference.IPreferenceStore;

// A simple class that saves the original pref values, and restores them when needed
public class SetVendorPackage {

	
	/**
	 * These initializers run when the private constructor runs, so the saved values are those in
	 * the store at the first getDefault call.
	 */
	IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	String orgVendor = store.getString( "vendor" );
	String orgPackage = store.getString( "package" );
	
	/**
	 * Creates the shared instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static SetVendorPackage getDefault() {
		if ( current == null )
			current = new SetVendorPackage();
		return current;
	}
		
	static SetVendorPackage current = null;
	private SetVendorPackage() {
		// private
	}
	
	public void newVendorPackage( String vendor, String pkg ) {
		setPref( "vendor", vendor );
		setPref( "package", pkg );
	}
	
	public void restore() {
		setPref( "vendor", orgVendor );
		setPref( "package", orgPackage );
	}

	/**
	 * A null value is skipped, leaving the stored preference unchanged.
	 */
	private void setPref(String pref, String value) {
		if ( value != null )
			store.setValue(pref, value);		
	}
	
	
	
}
