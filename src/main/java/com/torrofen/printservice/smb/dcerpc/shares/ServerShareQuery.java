package com.torrofen.printservice.smb.dcerpc.shares;

import com.torrofen.printservice.smb.SmbEntry;
import com.torrofen.printservice.smb.SmbShare;

public class ServerShareQuery extends ShareEnumTypes.ShareEnumRequest {

    public ServerShareQuery(final String servername) {
        super("\\\\" + servername, 1, new ShareEnumTypes.ShareEnumContainer(), -1, 0, 0);
        this.alignment = 0;
        this.ver_major = 3;
    }

    public SmbEntry[] getShares() {
        ShareEnumTypes.ShareEnumContainer container = (ShareEnumTypes.ShareEnumContainer) this.container;
        ShareEntry[] items = new ShareEntry[container.count];
        for (int index = 0; index < container.count; index++) {
            items[index] = new ShareEntry(container.entries[index]);
        }
        return items;
    }

    class ShareEntry extends SmbShare {
        ShareEntry(final ShareEnumTypes.ShareEnumEntry entry) {
            this.name = entry.name;
            this.type = entry.type;
            this.comment = entry.comment;
        }
    }

}
