package com.torrofen.printservice.smb.dcerpc;

import com.torrofen.printservice.smb.dcerpc.ndr.NdrBuffer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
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

    private final OutputStream out;
    private final InputStream in;
    private byte[] received = new byte[0];
    private int callId;

    public DcerpcPipe(final String url, final NtlmPasswordAuthentication auth, final String syntax) throws IOException {
        SmbNamedPipe pipe = new SmbNamedPipe(url, SmbNamedPipe.PIPE_TYPE_RDWR, auth);
        this.out = pipe.getNamedPipeOutputStream();
        this.in = pipe.getNamedPipeInputStream();
        try {
            ByteBuffer bind = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
            bind.putShort((short) MAX_FRAG).putShort((short) MAX_FRAG).putInt(0);
            bind.put((byte) 1).put(new byte[3]).putShort((short) 0).put((byte) 1).put((byte) 0);
            putSyntax(bind, syntax);
            putSyntax(bind, NDR_SYNTAX);
            send(11, 3, bind.array());
            ByteBuffer ack = ByteBuffer.wrap(receive()).order(ByteOrder.LITTLE_ENDIAN);
            int results = (8 + 2 + ack.getShort(8) + 3) & ~3;
            if (ack.getShort(results + 4) != 0) {
                throw new IOException("DCE/RPC bind rejected, reason " + ack.getShort(results + 6));
            }
        } catch (IOException | RuntimeException e) {
            try {
                close();
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    /** Sends message's request, in fragments where it is long, and decodes its reply into it. */
    public void call(final DcerpcMessage message) throws IOException {
        NdrBuffer stub = new NdrBuffer(new byte[0x10000], 0);
        message.encodeIn(stub);
        this.callId++;
        int chunk = MAX_FRAG - 24;
        for (int offset = 0; offset == 0 || offset < stub.index; offset += chunk) {
            int length = Math.min(chunk, stub.index - offset);
            ByteBuffer request = ByteBuffer.allocate(8 + length).order(ByteOrder.LITTLE_ENDIAN);
            request.putInt(stub.index).putShort((short) 0).putShort((short) message.getOpNum()).put(stub.buf, offset, length);
            send(0, (offset == 0 ? 1 : 0) | (offset + length >= stub.index ? 2 : 0), request.array());
        }
        byte[] reply = receive();
        message.fragLength = reply.length;
        try {
            message.decodeOut(new NdrBuffer(reply, 0));
        } catch (Exception e) {
            throw new IOException("bad reply to operation " + message.getOpNum(), e);
        }
    }

    /** Writes one PDU of the given type (0 request, 11 bind) with its first (1) and last (2) fragment flags. */
    private void send(final int type, final int flags, final byte[] body) throws IOException {
        ByteBuffer pdu = ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        pdu.put((byte) 5).put((byte) 0).put((byte) type).put((byte) flags).putInt(0x10);
        pdu.putShort((short) (16 + body.length)).putShort((short) 0).putInt(this.callId).put(body);
        this.out.write(pdu.array());
    }

    /** Reads the reply: a bind_ack's body, or the stub data of all the response's fragments. */
    private byte[] receive() throws IOException {
        ByteArrayOutputStream stub = new ByteArrayOutputStream();
        int flags;
        do {
            byte[] header = take(16);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            flags = header[3];
            byte[] rest = take((h.getShort(8) & 0xffff) - 16);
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

    /** The next count bytes from the pipe; each read asks for more than a fragment, as a short read of a message fails. */
    private byte[] take(final int count) throws IOException {
        while (this.received.length < count) {
            byte[] chunk = new byte[2 * MAX_FRAG];
            int length = this.in.read(chunk);
            if (length < 0) {
                throw new EOFException();
            }
            byte[] joined = Arrays.copyOf(this.received, this.received.length + length);
            System.arraycopy(chunk, 0, joined, this.received.length, length);
            this.received = joined;
        }
        byte[] head = Arrays.copyOf(this.received, count);
        this.received = Arrays.copyOfRange(this.received, count, this.received.length);
        return head;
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
