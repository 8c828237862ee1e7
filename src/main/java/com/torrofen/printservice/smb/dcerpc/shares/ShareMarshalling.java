package com.torrofen.printservice.smb.dcerpc.shares;

import com.torrofen.printservice.smb.dcerpc.DcerpcMessage;
import com.torrofen.printservice.smb.dcerpc.ndr.NdrBuffer;
import com.torrofen.printservice.smb.dcerpc.ndr.NdrException;
import com.torrofen.printservice.smb.dcerpc.ndr.NdrObject;

import java.io.UnsupportedEncodingException;

public class ShareMarshalling {

    /**
     * Opnum 1 request that sends a name and the "RAW" data type.
     **/
    static class NamedPayload extends DcerpcMessage {

        public int status;

        protected byte[] buffer;
        private String dataType;

        @Override
        public int getOpNum() {
            return 1;
        }

        NamedPayload(final String dataType) {
            this.dataType = dataType;
        }

        @Override
        public void encodeIn(final NdrBuffer dst) {
            dst.writePointer(this.dataType, 1);
            if (this.dataType != null) {
                dst.writeString(this.dataType);
            }
            dst.writePointer(this.dataType, 1);
            dst.writeString("RAW");
            dst.writeInt(0);
            dst.writeInt(0);
            dst.writeInt(8);
        }

        @Override
        public void decodeOut(final NdrBuffer src) {
            int length = this.fragLength - 4;
            this.buffer = new byte[length];
            src.readBytes(this.buffer, 0, length);
            this.status = src.readInt();
        }
    }

    /**
     * Encapsulates a []byte
     **/
    static class RawBuffer extends DcerpcMessage {
        public int size;

        private byte[] data;

        @Override
        public int getOpNum() {
            return 0x1d;
        }

        RawBuffer(final byte[] buf) {
            this.data = buf;
        }

        @Override
        public void encodeIn(final NdrBuffer dst) {
            for (int i = 0; i < this.data.length; i++) {
                dst.writeByte(this.data[i]);
            }
        }

        @Override
        public void decodeOut(final NdrBuffer src) {
            int length = this.fragLength - 4;
            byte[] tmp = new byte[length];
            src.readBytes(tmp, 0, length);
            this.size = src.readInt();
        }
    }

    /**
     * Level 1 record: a number and three strings, to and from NDR
     **/
    private static class ShareLabels extends NdrObject {
        private int level;
        private String netName;
        private String remark;
        private String path;

        @Override
        public void encode(NdrBuffer dst) {
            dst.align(4);
            dst.writeInt(this.level);
            dst.writePointer(this.netName, 1);
            dst.writePointer(this.remark, 1);
            dst.writePointer(this.path, 1);
            if (this.path != null) {
                dst = dst.deferred;
                dst.writeString(this.path);
            }
            if (this.remark != null) {
                dst = dst.deferred;
                dst.writeString(this.remark);
            }
            if (this.netName != null) {
                dst = dst.deferred;
                dst.writeString(this.netName);
            }
        }

        @Override
        public void decode(NdrBuffer src) {
            src.align(4);
            this.level = src.readInt();
            int netName_p = src.readInt();
            int remark_p = src.readInt();
            int path_p = src.readInt();
            int pointerCount = 0;
            int offset = 16;
            do {
                if (offset == netName_p) {
                    int start = src.index;
                    while (src.readChar() != 0);
                    try {
                        this.netName = new String(src.buf, start, src.index - start - 2, "UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    pointerCount++;
                }
                if (offset == remark_p) {
                    int start = src.index;
                    while (src.readChar() != 0);
                    try {
                        this.remark = new String(src.buf, start, src.index - start - 2, "UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    pointerCount++;
                }
                if (offset == path_p) {
                    int start = src.index;
                    while (src.readChar() != 0);
                    try {
                        this.path = new String(src.buf, start, src.index - start - 2, "UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    pointerCount++;
                }
                src.skipReferent();
                offset++;
            } while (pointerCount < 3);
        }
    }

    /**
     * Opnum 8 message whose reply payload depends on the info level
     **/
    static class ServerInfoBlob extends DcerpcMessage {
        public int status, flags;

        private byte[] buffer;
        private int level, length;
        private NdrObject payload;

        protected String driverName, printerName, serverName;
        String location;

        @Override
        public int getOpNum() {
            return 8;
        }

        ServerInfoBlob(final byte[] stubData, final int infoLevel, final int bufferLength) {
            this.buffer = stubData;
            this.level = infoLevel;
            this.length = bufferLength;
            if (bufferLength == 0) {
                this.payload = null;
            } else if (infoLevel == 1) {
                this.payload = new ShareLabels();
            } else if (infoLevel == 2) {
                this.payload = new ShareInfoRecord();
            }
        }

        @Override
        public void encodeIn(final NdrBuffer dst) {
            for (int i = 0; i < this.buffer.length; i++) {
                dst.writeByte(this.buffer[i]);
            }
            dst.writeInt(this.level);
            dst.writePointer(this.payload, 1);
            if (this.payload != null) {
                dst.writeInt(this.length);
                dst.writeBytes(new byte[this.length], 0, this.length);
            }
            dst.writeInt(this.length);
        }

        @Override
        public void decodeOut(NdrBuffer src) throws NdrException {
            if (src.readInt() != 0) {
                src.readInt();
                if (this.payload != null) {
                    src = src.deferred;
                    this.payload.decode(src);
                    if (this.level == 2) {
                        this.driverName = ((ShareInfoRecord) this.payload).driverName;
                        this.printerName = ((ShareInfoRecord) this.payload).printerName;
                        this.serverName = ((ShareInfoRecord) this.payload).serverName;
                        this.location = ((ShareInfoRecord) this.payload).location;
                    } else {
                        this.driverName = this.printerName = this.serverName = this.location = "";
                    }
                }
            }
            this.flags = src.readInt();
            this.status = src.readInt();
        }
    }

    /**
     * Level 2 record with seven strings, each located by its referent offset
     **/
    private static class ShareInfoRecord extends NdrObject {
        private int permissions, maxUses, currentUses, reserved1, reserved2, reserved3,
                            reserved4, reserved5, type;

        private String serverName, printerName, shareName, portName, driverName,
                            comment, location;

        private String extraText1, extraText2, extraText3, extraText4;

        private byte[] securityBuffer;

        @Override
        public void encode(final NdrBuffer dst) {
            dst.align(4);
            dst.writePointer(this.serverName, 1);
            dst.writePointer(this.printerName, 1);
            dst.writePointer(this.shareName, 1);
            dst.writePointer(this.portName, 1);
            dst.writePointer(this.driverName, 1);
            dst.writePointer(this.comment, 1);
            dst.writePointer(this.location, 1);
            dst.writeInt(this.type);
            dst.writePointer(this.extraText1, 1);
            dst.writePointer(this.extraText2, 1);
            dst.writePointer(this.extraText3, 1);
            dst.writePointer(this.extraText4, 1);
            dst.writePointer(this.securityBuffer, 1);
            dst.writeInt(this.permissions);
            dst.writeInt(this.maxUses);
            dst.writeInt(this.currentUses);
            dst.writeInt(this.reserved1);
            dst.writeInt(this.reserved2);
            dst.writeInt(this.reserved3);
            dst.writeInt(this.reserved4);
            dst.writeInt(this.reserved5);
        }

        @Override
        public void decode(final NdrBuffer src) {
            src.align(4);
            int pointerCount = 0;
            int serverNameOffset = src.readInt();
            if (serverNameOffset == 0) {
                pointerCount++;
            }
            int printerNameOffset = src.readInt();
            if (printerNameOffset == 0) {
                pointerCount++;
            }
            int shareNameOffset = src.readInt();
            if (shareNameOffset == 0) {
                pointerCount++;
            }

            int portNameOffset = src.readInt();
            if (portNameOffset == 0) {
                pointerCount++;
            }

            int driverNameOffset = src.readInt();
            if (driverNameOffset == 0) {
                pointerCount++;
            }

            int commentOffset = src.readInt();
            if (commentOffset == 0) {
                pointerCount++;
            }

            int locationOffset = src.readInt();
            if (locationOffset == 0) {
                pointerCount++;
            }

            this.type = src.readInt();

            src.readInt();
            src.readInt();
            src.readInt();
            src.readInt();
            src.readInt();

            this.permissions = src.readInt();
            this.maxUses = src.readInt();
            this.currentUses = src.readInt();
            this.reserved1 = src.readInt();
            this.reserved2 = src.readInt();
            this.reserved3 = src.readInt();
            this.reserved4 = src.readInt();
            this.reserved5 = src.readInt();

            int offset = 84;
            try {
                int decodedCount, index;
                while (true) {
                    decodedCount = 0;
                    if (offset == serverNameOffset) {
                        int start = src.index;
                        while (src.readChar() != 0);
                        index = src.index;
                        this.serverName = new String(src.buf, start, index - start - 2, "UTF-16LE");
                        offset += index - start;
                        pointerCount++;
                        decodedCount++;
                    }

                    if (offset == printerNameOffset) {
                        int start = src.index;
                        while (src.readChar() != 0);
                        index = src.index;
                        this.printerName = new String(src.buf, start, index - start - 2, "UTF-16LE");
                        offset += index - start;
                        pointerCount++;
                        decodedCount++;
                    }

                    if (offset == shareNameOffset) {
                        int start = src.index;
                        while (src.readChar() != 0);
                        index = src.index;
                        this.shareName = new String(src.buf, start, index - start - 2, "UTF-16LE");
                        offset += index - start;
                        pointerCount++;
                        decodedCount++;
                    }

                    if (offset == portNameOffset) {
                        int start = src.index;
                        while (src.readChar() != 0);
                        index = src.index;
                        this.portName = new String(src.buf, start, index - start - 2, "UTF-16LE");
                        offset += index - start;
                        pointerCount++;
                        decodedCount++;
                    }

                    if (offset == driverNameOffset) {
                        int start = src.index;
                        while (src.readChar() != 0);
                        index = src.index;
                        this.driverName = new String(src.buf, start, index - start - 2, "UTF-16LE");
                        offset += index - start;
                        pointerCount++;
                        decodedCount++;
                    }

                    if (offset == commentOffset) {
                        int start = src.index;
                        while (src.readChar() != 0);
                        index = src.index;
                        this.comment = new String(src.buf, start, index - start - 2, "UTF-16LE");
                        offset += index - start;
                        pointerCount++;
                        decodedCount++;
                    }

                    if (offset == locationOffset) {
                        int start = src.index;
                        while (src.readChar() != 0);
                        index = src.index;
                        this.location = new String(src.buf, start, index - start - 2, "UTF-16LE");
                        offset += index - start;
                        pointerCount++;
                        decodedCount++;
                    }

                    // nothing matched this offset: skip ahead
                    if (decodedCount == 0) {
                        src.skipReferent();
                        offset++;
                    }

                    if (pointerCount >= 7) {
                        break;
                    }
                }
            } catch (UnsupportedEncodingException error) {
                error.printStackTrace();
            }
        }
    }

}
