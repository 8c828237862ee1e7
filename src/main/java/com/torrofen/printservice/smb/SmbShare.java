package com.torrofen.printservice.smb;

/**
 * A share as the server service lists it: name, share type (0 disk, 1 print queue, 2 device,
 * 3 IPC; the high bits mark special shares) and remark.
 **/
public class SmbShare implements SmbEntry {

    protected String name;
    protected int type;
    protected String comment;

    public SmbShare() {
    }

    public SmbShare(final String name, final int type, final String comment) {
        this.name = name;
        this.type = type;
        this.comment = comment;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getType() {
        switch (this.type & 0xffff) {
            case 1:
                return SmbClient.TYPE_PRINTER;
            case 2:
                return SmbClient.TYPE_COMM;
            case 3:
                return SmbClient.TYPE_NAMED_PIPE;
            default:
                return SmbClient.TYPE_SHARE;
        }
    }

}
