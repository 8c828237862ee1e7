/*
 * Holds a stored item's name, href, path, revision, created and modified dates, and cloud service.
 * It serializes them through Externalizable as seven objects in a fixed order. writeExternal and
 * readExternal must keep that order, and subclasses such as PhotoCatalogRecord append their own
 * fields after these.
 */
package com.adobe.creativesdk.foundation.storage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import com.adobe.creativesdk.foundation.adobeinternal.cloud.CloudService;

public class StorageRecord implements Externalizable {

    protected String name = null;
    protected String href = null;
    protected String path = null;
    protected String revision = null;
    protected Date createdDate = null;
    protected Date modifiedDate = null;
    protected CloudService cloud = null;

    /**
     * Externalizable deserialization needs this public no-argument constructor; every field stays
     * null until readExternal fills it.
     */
    public StorageRecord() {
    }

    @Override
    @Deprecated
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Each object read is cast to its field type, so a stream in another order puts strings
        // into the wrong fields or throws ClassCastException at a date.
        this.name = (String) input.readObject();
        this.href = (String) input.readObject();
        this.path = (String) input.readObject();
        this.revision = (String) input.readObject();
        this.createdDate = (Date) input.readObject();
        this.modifiedDate = (Date) input.readObject();
        this.cloud = (CloudService) input.readObject();
    }

    @Override
    @Deprecated
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(this.name);
        output.writeObject(this.href);
        output.writeObject(this.path);
        output.writeObject(this.revision);
        output.writeObject(this.createdDate);
        output.writeObject(this.modifiedDate);
        // Because the cloud goes through writeObject, a non-null CloudService must itself be
        // serializable, or writing fails with NotSerializableException.
        output.writeObject(this.cloud);
    }
}
