package com.torrofen.printservice.smb.dcerpc.shares;

/**
 * Opnum 8 message that exposes the decoded strings.
 **/
public class ServerInfoReply extends ShareMarshalling.ServerInfoBlob {

    public ServerInfoReply(final byte[] stubData, final int infoLevel, final int bufferLength) {
        super(stubData, infoLevel, bufferLength);
        this.alignment = 0;
        this.ver_major = 3;
    }

    public String getPath() { return this.path; }
    public String getComment() { return this.comment; }
    public String getPassword() { return this.password; }
    public String getNetName() { return this.netName; }

}
