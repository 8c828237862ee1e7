package com.torrofen.printservice.smb.dcerpc.ndr;

import java.nio.charset.StandardCharsets;

/**
 * NDR (DCE/RPC transfer syntax) reader and writer over a byte array, little-endian.
 * deferred is where the referents of embedded pointers go; at the top it is the buffer itself, and
 * subBuffer gives a view at another index that shares it.
 **/
public class NdrBuffer {

    public byte[] buf;
    public int index;
    public NdrBuffer deferred;

    private int referent;

    public NdrBuffer(final byte[] buf, final int index) {
        this.buf = buf;
        this.index = index;
        this.deferred = this;
    }

    public NdrBuffer subBuffer(final int index) {
        NdrBuffer sub = new NdrBuffer(this.buf, index);
        sub.deferred = this.deferred;
        return sub;
    }

    public void align(final int boundary) {
        int pad = (boundary - (this.index % boundary)) % boundary;
        advance(pad);
    }

    public void advance(final int count) {
        this.index += count;
    }

    public void skipReferent() {
        this.index++;
    }

    public void writeByte(final byte value) {
        this.buf[this.index++] = value;
    }

    public void writeBytes(final byte[] src, final int offset, final int length) {
        System.arraycopy(src, offset, this.buf, this.index, length);
        this.index += length;
    }

    public void readBytes(final byte[] dst, final int offset, final int length) {
        System.arraycopy(this.buf, this.index, dst, offset, length);
        this.index += length;
    }

    public void writeInt(final int value) {
        align(4);
        for (int i = 0; i < 4; i++) {
            this.buf[this.index++] = (byte) (value >> (8 * i));
        }
    }

    public int readInt() {
        align(4);
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (this.buf[this.index++] & 0xff) << (8 * i);
        }
        return value;
    }

    public char readChar() {
        char value = (char) ((this.buf[this.index] & 0xff) | (this.buf[this.index + 1] & 0xff) << 8);
        this.index += 2;
        return value;
    }

    /** A unique pointer: 0 for null, else a referent id. */
    public void writePointer(final Object target, final int type) {
        writeInt(target == null ? 0 : 0x20000 + 4 * ++this.deferred.referent);
    }

    /** A conformant varying string of UTF-16LE characters with its terminating zero. */
    public void writeString(final String value) {
        int count = value.length() + 1;
        writeInt(count);
        writeInt(0);
        writeInt(count);
        byte[] chars = (value + '\0').getBytes(StandardCharsets.UTF_16LE);
        writeBytes(chars, 0, chars.length);
    }

    public String readString() throws NdrException {
        readInt();
        readInt();
        int count = readInt();
        if (count < 0 || this.index + 2 * count > this.buf.length) {
            throw new NdrException("invalid string length " + count);
        }
        String value = new String(this.buf, this.index, 2 * count, StandardCharsets.UTF_16LE);
        this.index += 2 * count;
        return count > 0 && value.charAt(count - 1) == 0 ? value.substring(0, count - 1) : value;
    }

}
