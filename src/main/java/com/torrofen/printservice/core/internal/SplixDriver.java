/*
 * Binds the data-file driver family to the "drv_splix" key, adding nothing else.
 */
package com.torrofen.printservice.core.internal;

import android.content.Context;

public class SplixDriver extends DataFileDriverFamily {

    public SplixDriver(Context context) {
        super(context, "drv_splix");
    }


}
