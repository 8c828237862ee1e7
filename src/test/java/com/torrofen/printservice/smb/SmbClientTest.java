package com.torrofen.printservice.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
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

    @Test
    public void listsSharesOverSeveralFragmentsAndDescribesAPrinter() throws Exception {
        List<String> shares = new ArrayList<>();
        for (SmbClient share : new SmbClient("smb://127.0.0.1/", SmbCredentials.ANONYMOUS).listFiles()) {
            shares.add(share.getName() + share.getType());
        }
        assertEquals(SambaServer.SHARES + 4, shares.size());
        assertTrue(shares.contains("smbtest/" + SmbClient.TYPE_PRINTER));
        assertTrue(shares.contains("files/" + SmbClient.TYPE_SHARE));
        assertTrue(shares.contains("IPC$/" + SmbClient.TYPE_NAMED_PIPE));
        // the spooler's PRINTER_INFO_2: printer name, driver, location
        String[] info = new SmbClient("smb://127.0.0.1/smbtest/", SmbCredentials.ANONYMOUS).getPrinterInfo();
        assertEquals("[\\\\127.0.0.1\\, , ]", Arrays.toString(info));
    }

}
