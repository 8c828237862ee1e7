package com.torrofen.printservice.smb.dcerpc.shares;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torrofen.printservice.smb.SmbClient;
import com.torrofen.printservice.smb.SmbEntry;
import com.torrofen.printservice.smb.dcerpc.ndr.NdrBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ServerShareQueryTest {

    @Test
    public void encodesTheRequestAndDecodesTheReply() throws Exception {
        NdrBuffer request = new NdrBuffer(new byte[256], 0);
        new ServerShareQuery("srv").encodeIn(request);
        ByteBuffer expected = ndr();
        expected.putInt(0x20004);
        string(expected, "\\\\srv");
        expected.putInt(1).putInt(1).putInt(0x20008).putInt(0).putInt(0).putInt(-1).putInt(0x2000c).putInt(0);
        assertArrayEquals(Arrays.copyOf(expected.array(), expected.position()), Arrays.copyOf(request.buf, request.index));

        ByteBuffer reply = ndr();
        reply.putInt(1).putInt(1).putInt(0x20004).putInt(2).putInt(0x20008).putInt(2);
        reply.putInt(0x2000c).putInt(1).putInt(0x20010);
        reply.putInt(0x20014).putInt(0x80000003).putInt(0);
        string(reply, "smbtest");
        string(reply, "Printer");
        string(reply, "IPC$");
        reply.putInt(2).putInt(0x20018).putInt(0).putInt(0);
        ServerShareQuery query = new ServerShareQuery("srv");
        query.decodeOut(new NdrBuffer(Arrays.copyOf(reply.array(), reply.position()), 0));
        SmbEntry[] shares = query.getShares();
        assertEquals(2, shares.length);
        assertEquals("smbtest", shares[0].getName());
        assertEquals(SmbClient.TYPE_PRINTER, shares[0].getType());
        assertEquals("IPC$", shares[1].getName());
        assertEquals(SmbClient.TYPE_NAMED_PIPE, shares[1].getType());
        assertEquals(2, query.totalEntries);
        assertEquals(0, query.status);
    }

    private static ByteBuffer ndr() {
        return ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A conformant varying string, padded to four bytes. */
    private static void string(ByteBuffer dst, String value) {
        int count = value.length() + 1;
        dst.putInt(count).putInt(0).putInt(count).put((value + '\0').getBytes(StandardCharsets.UTF_16LE));
        while (dst.position() % 4 != 0) {
            dst.put((byte) 0);
        }
    }

}
