/*
 * Carries one client id, generated at construction and replaced by the stored value when restored
 * from a stream.
 */
package com.adobe.creativesdk.foundation.storage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import com.adobe.creativesdk.foundation.internal.util.IdGenerator;

public class StorageToken implements Externalizable {

    private String clientId = null;

    public StorageToken() {
        // During restore, Externalizable calls this constructor first, so readExternal overwrites
        // the generated id.
        this.clientId = IdGenerator.generate();
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        this.clientId = (String) input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(this.clientId);
    }
}
