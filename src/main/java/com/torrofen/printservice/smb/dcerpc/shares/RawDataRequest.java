package com.torrofen.printservice.smb.dcerpc.shares;

public class RawDataRequest extends ShareMarshalling.NamedPayload {

    public RawDataRequest(final String dataType) {
        super(dataType);
        this.alignment = 0;
        this.ver_major = 3;
    }

    public byte[] getBuffer() {
        return this.buffer;
    }

}
