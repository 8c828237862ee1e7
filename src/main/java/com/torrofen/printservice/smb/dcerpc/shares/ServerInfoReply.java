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

    public String getDriverName() { return this.driverName; }
    public String getPrinterName() { return this.printerName; }
    public String getLocation() { return this.location; }
    public String getServerName() { return this.serverName; }

}
