/*
 * Driver family backed by the drv_hplip data file.
 */
package com.torrofen.printservice.core.internal;

import android.content.Context;

public class HplipDriverFamily extends DataFileDriverFamily {

    public HplipDriverFamily(Context context) {
        super (context, "drv_hplip");
    }
}
