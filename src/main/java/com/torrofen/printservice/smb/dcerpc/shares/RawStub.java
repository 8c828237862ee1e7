package com.torrofen.printservice.smb.dcerpc.shares;

public class RawStub extends ShareMarshalling.RawBuffer {

    public RawStub(final byte[] data) {
        super(data);
        this.alignment = 0;
        this.ver_major = 3;
    }

}
