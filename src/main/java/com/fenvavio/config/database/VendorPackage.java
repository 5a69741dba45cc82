/*
 * Holds a vendor name and a package name as a mutable pair. The copy constructor takes both values
 * through the getters, so calling a setter on one object afterwards does not change the other.
 */
package com.fenvavio.config.database;

/**
 * Bundles information about the vendor and its associated package
 */

class VendorPackage {
		private String vendorName;
		private String packageName; 
		
		public VendorPackage(String vendor, String packageStr){
			vendorName = vendor; 
			packageName = packageStr;
		}
		
		public VendorPackage(VendorPackage cp){
			vendorName = cp.getVendor();
			packageName = cp.getPackage();
		}
		
		public String getPackage(){
			return packageName;
		}
		
		public String getVendor(){
			return vendorName;
		}
		
		public void setPackage(String packageStr){
			packageName = packageStr;
		}
		
		public void setVendor(String vendor){
			vendorName = vendor;
		}
	}
