/*
 * Driver family backed by the drv_gutenprint data file.
 */
package com.torrofen.printservice.core.internal;

import android.content.Context;

public class GutenprintDriverFamily extends DataFileDriverFamily {

    public GutenprintDriverFamily(Context context) {
        super (context, "drv_gutenprint");
    }
}
