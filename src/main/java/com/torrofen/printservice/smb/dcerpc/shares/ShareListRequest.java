package com.torrofen.printservice.smb.dcerpc.shares;

import com.torrofen.printservice.smb.SmbEntry;
import com.torrofen.printservice.smb.SmbShare;
import com.torrofen.printservice.smb.dcerpc.ndr.NdrPointer;

public class ShareListRequest extends ShareTypes.ShareRequestBase {

    public ShareListRequest(final String target) {
        super(target, 200, 65535, new ShareTypes.ShareContainer(), new NdrPointer(0));
        this.shareContainer.level = this.preferredLength;
        this.shareContainer.nextInfo = new ShareTypes.ShareArray();
        this.alignment = 0;
        this.ver_major = 3;
    }

    public SmbEntry[] getShares() {
        ShareTypes.ShareArray array = (ShareTypes.ShareArray) this.shareContainer.nextInfo;
        SmbShare[] items = new SmbShare[array.count];
        for (int index = 0; index < array.count; index++) {
            items[index] = new SmbShare(array.items[index].name, 0, null);
        }
        return items;
    }

}
