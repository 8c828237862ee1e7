package com.torrofen.printservice.smb.dcerpc.ndr;

/**
 * The referent of a pointer to a 32-bit number, such as a resume handle.
 **/
public class NdrPointer extends NdrObject {

    public int value;

    public NdrPointer(final int value) {
        this.value = value;
    }

    @Override
    public void encode(final NdrBuffer dst) {
        dst.writeInt(this.value);
    }

    @Override
    public void decode(final NdrBuffer src) {
        this.value = src.readInt();
    }

}
