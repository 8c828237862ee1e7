package com.torrofen.printservice.smb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torrofen.printservice.core.connection.SmbConnection;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SmbClientTest {

    private static SambaServer samba;

    @BeforeClass
    public static void startSamba() throws Exception {
        samba = new SambaServer();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        samba.stop();
    }

    private static List<String> names(SmbClient[] files) {
        List<String> names = new ArrayList<>();
        for (SmbClient file : files) {
            names.add(file.getName() + file.getType());
        }
        return names;
    }

    @Test
    public void listsSharesAnonymouslyAndFilesWithPassword() throws Exception {
        SmbClient server = new SmbClient("smb://TESTGRP@127.0.0.1/", SmbCredentials.ANONYMOUS);
        List<String> shares = names(server.listFiles());
        assertEquals(SambaServer.SHARES + 4, shares.size());
        assertEquals(true, shares.contains("smbtest/" + SmbClient.TYPE_PRINTER));
        assertEquals(true, shares.contains("files/" + SmbClient.TYPE_SHARE));
        // the spooler's PRINTER_INFO_2: printer name, driver, location
        String[] info = new SmbClient("smb://127.0.0.1/smbtest/", SmbCredentials.ANONYMOUS).getPrinterInfo();
        assertEquals("[\\\\127.0.0.1\\, , ]", java.util.Arrays.toString(info));

        SmbClient share = new SmbClient("smb://TESTGRP%3B" + samba.user + "%3A" + SambaServer.PASSWORD + "@127.0.0.1/private/");
        assertEquals("[readme.txt" + SmbClient.TYPE_FILESYSTEM + "]", names(share.listFiles()).toString());
        share.setCredentials(new SmbCredentials(null, samba.user, "wrong"));
        try {
            share.listFiles();
            fail();
        } catch (SmbAuthException expected) {
        }
    }

    @Test
    public void printsThroughTheConnectionsTransport() throws Exception {
        // the URI form discovery saves for anonymous credentials: user info ";:" escaped
        TransportBase transport = new SmbConnection("smb://127.0.0.1/smbtest/", "smb://%3B%3A@127.0.0.1/smbtest/").createTransport();
        OutputStream stream = transport.openStream(false);
        stream.write("%!PS job".getBytes(StandardCharsets.US_ASCII));
        transport.close2();
        assertArrayEquals("%!PS job".getBytes(StandardCharsets.US_ASCII), samba.awaitJob());
    }

}
