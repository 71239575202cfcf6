package com.vallezo.informer.inventorymanagement.model;

import com.google.gson.annotations.SerializedName;

// just a random object to handle the custom schema element
// e.g. {"type":"TimesThree Mobile Thru-Wedge Lite", "setup-enabled":false}
public class Scanner {
	@SerializedName("type") private String scannerType;	
	@SerializedName("setup-enabled") private boolean setupEnabled;
	
	public String getScannerType() {
		return scannerType;
	}
	
	/**
	 * The getter has no "get" prefix; it returns false when the JSON omits "setup-enabled".
	 */
	public boolean setupEnabled() {
		return setupEnabled;
	}
}
