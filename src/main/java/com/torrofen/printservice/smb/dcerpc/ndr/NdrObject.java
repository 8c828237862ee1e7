package com.torrofen.printservice.smb.dcerpc.ndr;

/**
 * A value that writes itself to, and reads itself from, an NDR buffer.
 **/
public abstract class NdrObject {

    public abstract void encode(NdrBuffer dst);

    public abstract void decode(NdrBuffer src) throws NdrException;

}
