package com.torrofen.printhand.util;

/**
 * Edition flags of the printer screens. Vendor editions hide the slogan or the branding and lock
 * the driver choice; this edition is the standard one, which shows both and lets the user choose.
 */
public class Features {

	public static boolean isSloganHidden() {
		return false;
	}

	public static boolean isBrandingHidden() {
		return false;
	}

	public static boolean isDriverSelectionLocked() {
		return false;
	}
}
