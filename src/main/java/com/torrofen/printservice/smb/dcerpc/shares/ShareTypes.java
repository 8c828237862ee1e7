package com.torrofen.printservice.smb.dcerpc.shares;

import com.torrofen.printservice.smb.dcerpc.DcerpcMessage;
import com.torrofen.printservice.smb.dcerpc.ndr.NdrBuffer;
import com.torrofen.printservice.smb.dcerpc.ndr.NdrException;
import com.torrofen.printservice.smb.dcerpc.ndr.NdrObject;
import com.torrofen.printservice.smb.dcerpc.ndr.NdrPointer;

public class ShareTypes {

    public static String interfaceId() { return "4fc742e0-4a10-11cf-8273-00aa004ae673:3.0"; }

    public static class ShareRequestBase extends DcerpcMessage {
        public String serverName;
        public int preferredLength;
        public int maxLength;
        public ShareContainer shareContainer;
        public NdrPointer extraData;

        public int status;

        @Override
        public int getOpNum() {
            return 21;
        }

        public ShareRequestBase(final String target, final int preferredLength, final int maxLength, final ShareContainer container, final NdrPointer extraData) {
            this.serverName = target;
            this.preferredLength = preferredLength;
            this.maxLength = maxLength;
            this.shareContainer = container;
            this.extraData = extraData;
        }

        @Override
        public void encodeIn(final NdrBuffer dst) {
            dst.writeString(this.serverName);
            dst.writeInt(this.preferredLength);
            dst.writeInt(this.maxLength);
            dst.writePointer(this.shareContainer, 1);
            if (this.shareContainer != null) {
                this.shareContainer.encode(dst);
            }
            dst.writePointer(this.extraData, 1);
            if (this.extraData != null) {
                this.extraData.encode(dst);
            }
        }

        @Override
        public void decodeOut(final NdrBuffer src) throws NdrException {
            if (src.readInt() != 0) {
                if (this.shareContainer == null) {
                    this.shareContainer = new ShareContainer();
                }
                this.shareContainer.decode(src);
            }
            if (src.readInt() != 0) {
                this.extraData.decode(src);
            }
            this.status = src.readInt();
        }
    }

    public static class ShareContainer extends NdrObject {
        public int level;
        public NdrObject nextInfo;

        @Override
        public void encode(final NdrBuffer dst) {
            dst.align(4);
            dst.writeInt(this.level);
            dst.writeInt(this.level);
            dst.writePointer(this.nextInfo, 1);
            if (this.nextInfo != null) {
                NdrBuffer nextBuffer = dst.deferred;
                this.nextInfo.encode(nextBuffer);
            }
        }

        @Override
        public void decode(final NdrBuffer src) throws NdrException {
            src.align(4);
            this.level = src.readInt();
            src.readInt();
            if (src.readInt() != 0) {
                if (this.nextInfo == null) {
                    this.nextInfo = new ShareInfoArray();
                }
                NdrBuffer nextBuffer = src.deferred;
                this.nextInfo.decode(nextBuffer);
            }
        }
    }

    public static class ShareArray extends NdrObject {
        public int count;
        public ShareName[] items;

        @Override
        public void encode(final NdrBuffer dst) {
            dst.align(4);
            dst.writeInt(this.count);
            dst.writePointer(this.items, 1);
            if (this.items == null) {
                return;
            }
            NdrBuffer deferred = dst.deferred;
            int limit = this.count;
            deferred.writeInt(limit);
            int begin = deferred.index;
            deferred.advance(limit * 4);
            deferred = deferred.subBuffer(begin);
            for (int index = 0; index < limit; index++) {
                this.items[index].encode(deferred);
            }
        }

        @Override
        public void decode(final NdrBuffer src) throws NdrException {
            src.align(4);
            this.count = src.readInt();
            if (src.readInt() != 0) {
                NdrBuffer nextBuffer = src.deferred;
                int limit = nextBuffer.readInt();
                int begin = nextBuffer.index;
                nextBuffer.advance(limit * 4);
                if (this.items == null) {
                    if (limit < 0 || limit > 0xffff) {
                        throw new NdrException("invalid array conformance");
                    }
                    this.items = new ShareName[limit];
                }
                nextBuffer = nextBuffer.subBuffer(begin);
                for (int index = 0; index < limit; index++) {
                    if (this.items[index] == null) {
                        this.items[index] = new ShareName();
                    }
                    this.items[index].decode(nextBuffer);
                }
            }
        }
    }

    public static class ShareName extends NdrObject {
        public String name;

        @Override
        public void encode(final NdrBuffer dst) {
            dst.align(4);
            dst.writePointer(this.name, 1);
            if (this.name == null) {
                return;
            }
            NdrBuffer deferred = dst.deferred;
            deferred.writeString(this.name);
        }

        @Override
        public void decode(final NdrBuffer src) throws NdrException {
            src.align(4);
            if (src.readInt() != 0) {
                NdrBuffer nextBuffer = src.deferred;
                this.name = nextBuffer.readString();
            }
        }
    }

    public static class ShareInfoArray extends NdrObject {
        public int count;
        public ShareNameEntry[] items;

        @Override
        public void encode(final NdrBuffer dst) {
            dst.align(4);
            dst.writeInt(this.count);
            dst.writePointer(this.items, 1);
            if (this.items == null) {
                return;
            }
            NdrBuffer deferred = dst.deferred;
            int limit = this.count;
            deferred.writeInt(limit);
            int begin = deferred.index;
            deferred.advance(limit * 4);
            deferred = deferred.subBuffer(begin);
            for (int index = 0; index < limit; index++) {
                this.items[index].encode(deferred);
            }
        }

        @Override
        public void decode(final NdrBuffer src) throws NdrException {
            src.align(4);
            this.count = src.readInt();
            if (src.readInt() != 0) {
                NdrBuffer nextBuffer = src.deferred;
                int limit = nextBuffer.readInt();
                int begin = nextBuffer.index;
                nextBuffer.advance(limit * 4);
                if (this.items == null) {
                    if (limit < 0 || limit > 0xffff) {
                        throw new NdrException("invalid array conformance");
                    }
                    this.items = new ShareNameEntry[limit];
                }
                nextBuffer = nextBuffer.subBuffer(begin);
                for (int i = 0; i < limit; i++) {
                    if (this.items[i] == null) {
                        this.items[i] = new ShareNameEntry();
                    }
                    this.items[i].decode(nextBuffer);
                }
            }
        }
    }

    public static class ShareNameEntry extends NdrObject {
        public String name;

        @Override
        public void encode(final NdrBuffer dst) {
            dst.align(4);
            dst.writePointer(this.name, 1);
            if (this.name == null) {
                return;
            }
            NdrBuffer deferred = dst.deferred;
            deferred.writeString(this.name);
        }

        @Override
        public void decode(final NdrBuffer src) throws NdrException {
            src.align(4);
            if (src.readInt() != 0) {
                NdrBuffer nextBuffer = src.deferred;
                this.name = nextBuffer.readString();
            }
        }
    }

}
