package com.torrofen.printservice.smb.dcerpc;

import com.torrofen.printservice.smb.dcerpc.ndr.NdrBuffer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbNamedPipe;

/**
 * DCE/RPC connection-oriented calls over an SMB named pipe (jcifs carries the pipe): one bind to
 * an interface, then requests and their (possibly fragmented) replies, without authentication.
 **/
public class DcerpcPipe implements Closeable {

    private static final String NDR_SYNTAX = "8a885d04-1ceb-11c9-9fe8-08002b104860:2.0";
    private static final int MAX_FRAG = 4280;

    private final SmbNamedPipe pipe;
    private final OutputStream out;
    private final DataInputStream in;
    private int callId;

    public DcerpcPipe(final String url, final NtlmPasswordAuthentication auth, final String syntax) throws IOException {
        this.pipe = new SmbNamedPipe(url, SmbNamedPipe.PIPE_TYPE_RDWR | SmbNamedPipe.PIPE_TYPE_TRANSACT
                | SmbNamedPipe.PIPE_TYPE_DCE_TRANSACT, auth);
        this.out = this.pipe.getNamedPipeOutputStream();
        this.in = new DataInputStream(this.pipe.getNamedPipeInputStream());
        ByteBuffer bind = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        bind.putShort((short) MAX_FRAG).putShort((short) MAX_FRAG).putInt(0);
        bind.put((byte) 1).put(new byte[3]).putShort((short) 0).put((byte) 1).put((byte) 0);
        putSyntax(bind, syntax);
        putSyntax(bind, NDR_SYNTAX);
        ByteBuffer ack = ByteBuffer.wrap(exchange(11, bind.array())).order(ByteOrder.LITTLE_ENDIAN);
        int results = (8 + 2 + ack.getShort(8) + 3) & ~3;
        if (ack.getShort(results + 4) != 0) {
            throw new IOException("DCE/RPC bind rejected, reason " + ack.getShort(results + 6));
        }
    }

    /** Sends message's request and decodes its reply into it. */
    public void call(final DcerpcMessage message) throws IOException {
        NdrBuffer stub = new NdrBuffer(new byte[MAX_FRAG], 8);
        message.encodeIn(stub);
        ByteBuffer request = ByteBuffer.wrap(stub.buf, 0, stub.index).order(ByteOrder.LITTLE_ENDIAN);
        request.putInt(stub.index - 8).putShort((short) 0).putShort((short) message.getOpNum());
        byte[] reply = exchange(0, java.util.Arrays.copyOf(stub.buf, stub.index));
        message.fragLength = reply.length;
        try {
            message.decodeOut(new NdrBuffer(reply, 0));
        } catch (Exception e) {
            throw new IOException("bad reply to operation " + message.getOpNum(), e);
        }
    }

    /** Writes one PDU of the given type and reads the reply: a bind_ack's body or a response's stub. */
    private byte[] exchange(final int type, final byte[] body) throws IOException {
        ByteBuffer pdu = ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        pdu.put((byte) 5).put((byte) 0).put((byte) type).put((byte) 3).putInt(0x10);
        pdu.putShort((short) (16 + body.length)).putShort((short) 0).putInt(++this.callId).put(body);
        this.out.write(pdu.array());
        ByteArrayOutputStream stub = new ByteArrayOutputStream();
        int flags;
        do {
            byte[] header = new byte[16];
            this.in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            flags = header[3];
            byte[] rest = new byte[(h.getShort(8) & 0xffff) - 16];
            this.in.readFully(rest);
            if (header[2] == 3) {
                throw new IOException("DCE/RPC fault 0x" + Integer.toHexString(ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN).getInt(8)));
            } else if (header[2] == 13) {
                throw new IOException("DCE/RPC bind refused");
            } else if (header[2] == 12) {
                return rest;
            }
            stub.write(rest, 8, rest.length - 8);
        } while ((flags & 2) == 0);
        return stub.toByteArray();
    }

    private static void putSyntax(final ByteBuffer dst, final String syntax) {
        int colon = syntax.indexOf(':');
        UUID uuid = UUID.fromString(syntax.substring(0, colon));
        long high = uuid.getMostSignificantBits();
        dst.putInt((int) (high >>> 32)).putShort((short) (high >>> 16)).putShort((short) high);
        dst.order(ByteOrder.BIG_ENDIAN).putLong(uuid.getLeastSignificantBits()).order(ByteOrder.LITTLE_ENDIAN);
        String[] version = syntax.substring(colon + 1).split("\\.");
        dst.putShort(Short.parseShort(version[0])).putShort(Short.parseShort(version[1]));
    }

    @Override
    public void close() throws IOException {
        this.out.close();
        this.in.close();
    }

}
