package com.vallezo.informer.inventorymanagement;

public final class Manifest  {

	public static final class permission {
		/**
		 * Permission name formed from this package name with the C2D_MESSAGE suffix.
		 */
		public static final String C2D_MESSAGE = "com.vallezo.informer.inventorymanagement.permission.C2D_MESSAGE";
	}
}
