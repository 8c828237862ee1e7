/*
 * Extends the StorageRecord serialized form with a catalog id and a Lightroom flag, writing and
 * reading them after the base fields so both methods walk the stream in the same order.
 */
package com.adobe.creativesdk.foundation.storage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PhotoCatalogRecord extends StorageRecord implements Externalizable {

    public enum PhotoCatalogType {
        AdobePhotoCatalogTypeLightroom,
    }

    private String catalogId;
    private boolean hasLightroom;

    /**
     * Externalizable needs this public no-argument constructor to create the empty instance that
     * readExternal then fills.
     */
    public PhotoCatalogRecord() {

    }

    @Override
    @Deprecated
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The base fields come first because writeExternal writes them first; any other order
        // would read the wrong values.
        super.readExternal(input);
        this.catalogId = (String) input.readObject();
        this.hasLightroom = input.readBoolean();
    }

    @Override
    @Deprecated
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(this.catalogId);
        output.writeBoolean(this.hasLightroom);
    }
}
