package com.torrofen.printservice.smb.dcerpc.shares;

import com.torrofen.printservice.smb.dcerpc.DcerpcMessage;
import com.torrofen.printservice.smb.dcerpc.ndr.NdrBuffer;
import com.torrofen.printservice.smb.dcerpc.ndr.NdrException;
import com.torrofen.printservice.smb.dcerpc.ndr.NdrObject;

/**
 * Server service (srvsvc) share enumeration: NetrShareEnum at info level 1.
 **/
public class ShareEnumTypes {

    public static String interfaceId() { return "4b324fc8-1670-01d3-1278-5a47bf6ee188:3.0"; }

    public static class ShareEnumRequest extends DcerpcMessage {
        public String serverName;
        public int level;
        public NdrObject container;
        public int preferredLength;
        public int totalEntries;
        public int resumeHandle;

        public int status;

        @Override
        public int getOpNum() {
            return 15;
        }

        public ShareEnumRequest(final String serverName, final int level, final NdrObject container,
                                final int preferredLength, final int totalEntries, final int resumeHandle) {
            this.serverName = serverName;
            this.level = level;
            this.container = container;
            this.preferredLength = preferredLength;
            this.totalEntries = totalEntries;
            this.resumeHandle = resumeHandle;
        }

        @Override
        public void encodeIn(final NdrBuffer dst) {
            dst.writePointer(this.serverName, 1);
            if (this.serverName != null) {
                dst.writeString(this.serverName);
            }
            dst.writeInt(this.level);
            dst.writeInt(this.level);
            dst.writePointer(this.container, 1);
            if (this.container != null) {
                this.container.encode(dst.deferred);
            }
            dst.writeInt(this.preferredLength);
            dst.writePointer(this, 1);
            dst.writeInt(this.resumeHandle);
        }

        @Override
        public void decodeOut(final NdrBuffer src) throws NdrException {
            this.level = src.readInt();
            src.readInt();
            if (src.readInt() != 0) {
                this.container.decode(src.deferred);
            }
            this.totalEntries = src.readInt();
            if (src.readInt() != 0) {
                this.resumeHandle = src.readInt();
            }
            this.status = src.readInt();
        }
    }

    public static class ShareEnumContainer extends NdrObject {
        public int count;
        public ShareEnumEntry[] entries;

        @Override
        public void encode(final NdrBuffer dst) {
            dst.align(4);
            dst.writeInt(this.count);
            dst.writePointer(this.entries, 1);
            if (this.entries == null) {
                return;
            }
            NdrBuffer ndr2 = dst.deferred;
            ndr2.writeInt(this.count);
            int begin = ndr2.index;
            ndr2.advance(this.count * 12);
            ndr2 = ndr2.subBuffer(begin);
            for (int index = 0; index < this.count; index++) {
                this.entries[index].encode(ndr2);
            }
        }

        @Override
        public void decode(final NdrBuffer src) throws NdrException {
            src.align(4);
            this.count = src.readInt();
            if (src.readInt() != 0) {
                NdrBuffer nextBuffer = src.deferred;
                int limit = nextBuffer.readInt();
                if (limit < 0 || limit > 0xffff) {
                    throw new NdrException("invalid array conformance");
                }
                int begin = nextBuffer.index;
                nextBuffer.advance(limit * 12);
                this.entries = new ShareEnumEntry[limit];
                nextBuffer = nextBuffer.subBuffer(begin);
                for (int index = 0; index < limit; index++) {
                    this.entries[index] = new ShareEnumEntry();
                    this.entries[index].decode(nextBuffer);
                }
            }
        }
    }

    public static class ShareEnumEntry extends NdrObject {
        public String name;
        public int type;
        public String comment;

        @Override
        public void encode(final NdrBuffer dst) {
            dst.align(4);
            dst.writePointer(this.name, 1);
            dst.writeInt(this.type);
            dst.writePointer(this.comment, 1);
            if (this.name != null) {
                dst.deferred.writeString(this.name);
            }
            if (this.comment != null) {
                dst.deferred.writeString(this.comment);
            }
        }

        @Override
        public void decode(final NdrBuffer src) throws NdrException {
            src.align(4);
            int namePointer = src.readInt();
            this.type = src.readInt();
            int commentPointer = src.readInt();
            if (namePointer != 0) {
                this.name = src.deferred.readString();
            }
            if (commentPointer != 0) {
                this.comment = src.deferred.readString();
            }
        }
    }

}
