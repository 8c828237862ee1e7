/*
 * Driver family backed by the drv_escpr data file, which also enables the Epson L fallback.
 */
package com.torrofen.printservice.core.internal;

import android.content.Context;

public class EscprDriverFamily extends DataFileDriverFamily {

	public EscprDriverFamily(Context context) {
		super(context, "drv_escpr");
	}	
}
