package com.torrofen.printservice.discover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.torrofen.printservice.DiscoverListener2;
import com.torrofen.printservice.DiscoverNotice;
import com.torrofen.printservice.DiscoveryCallback2;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.connection.Connection;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.smb.SambaServer;
import com.torrofen.printservice.smb.SmbClient;
import com.torrofen.printservice.smb.SmbCredentials;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmbDiscoveryTaskTest {

    private static SambaServer samba;

    @BeforeClass
    public static void startSamba() throws Exception {
        samba = new SambaServer();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        samba.stop();
    }

    /** What the discovery reports: printer lists, results, and "cancel" when it asks for credentials. */
    static class Events implements DiscoveryCallback2 {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        public void onStart() {
        }

        public void onPrintersUpdated(List<Printer2> printers) {
            queue.add(new ArrayList<>(printers));
        }

        public void onFinished(PrintResult result) {
            queue.add(result);
        }

        public void onNotices(List<DiscoverNotice> notices) {
        }

        public void onCancel() {
            queue.add("cancel");
        }

        /** The next report, 10 s at most. */
        Object next() throws InterruptedException {
            return queue.poll(10, TimeUnit.SECONDS);
        }

        @SuppressWarnings("unchecked")
        Printer2 printer() throws InterruptedException {
            List<Printer2> printers = (List<Printer2>) next();
            assertEquals(1, printers.size());
            return printers.get(0);
        }
    }

    /** Browses the server as the SDK's SMB browser does: through the manager, with or without a login. */
    private static DiscoverListener2 browse(Events events, String user, String password) {
        return new PrinterManager(RuntimeEnvironment.getApplication(), null)
                .discoverHttpWithCredentials(events, "127.0.0.1", "TESTGRP", user, password);
    }

    @Test
    public void browsesAServerAnonymouslyAndWithPassword() throws Exception {
        Events events = new Events();
        browse(events, null, null);
        assertEquals("smbtest", events.printer().getTitle());
        assertEquals(PrintResult.OK, events.next());

        browse(events, samba.user, SambaServer.PASSWORD);
        Printer2 printer = events.printer();
        assertEquals("smb://TESTGRP%3B" + samba.user + "%3A" + SambaServer.PASSWORD + "@127.0.0.1:" + samba.port + "/smbtest/",
                printer.getTransports().get(0).getUri());
        assertEquals(PrintResult.OK, events.next());
    }

    @Test
    public void movesIntoAShareAndUp() throws Exception {
        Events events = new Events();
        DiscoverListener2 task = browse(events, null, null);
        events.printer();
        events.next();
        task.pushNode(new SmbClient("smb://127.0.0.1/smbtest/", SmbCredentials.ANONYMOUS));
        assertEquals("smbtest", events.printer().getTitle());
        assertEquals(PrintResult.OK, events.next());
        assertEquals(Collections.singletonList("127.0.0.1"), task.getPathNames());
        task.goBack();
        events.printer();
        assertEquals(PrintResult.OK, events.next());
        assertEquals(Collections.emptyList(), task.getPathNames());
    }

    @Test
    public void goingBackAtTheServerBrowsesItAgain() throws Exception {
        Events events = new Events();
        DiscoverListener2 task = browse(events, null, null);
        events.printer();
        events.next();
        task.goBack();
        assertEquals("smbtest", events.printer().getTitle());
        assertEquals(PrintResult.OK, events.next());
    }

    @Test
    public void wrongPasswordAsksForCredentials() throws Exception {
        Events events = new Events();
        DiscoverListener2 task = browse(events, null, null);
        events.printer();
        events.next();
        task.enterPath(samba.user, "wrong");
        assertEquals("cancel", events.next());
    }

    @Test
    public void printsThroughABrowsedPrinter() throws Exception {
        Events events = new Events();
        browse(events, null, null);
        TransportBase transport = ((Connection) events.printer().getTransports().get(0)).createTransport();
        OutputStream stream = transport.openStream(false);
        stream.write("%!PS job".getBytes(StandardCharsets.US_ASCII));
        transport.close();
        assertArrayEquals("%!PS job".getBytes(StandardCharsets.US_ASCII), samba.awaitJob());
    }

    @Test
    public void findsSavedPrinterShares() throws Exception {
        Events events = new Events();
        new SmbDiscoveryTask(RuntimeEnvironment.getApplication(), 15000, events,
                Collections.singleton("smb://127.0.0.1/smbtest/")).start();
        assertEquals("smbtest", events.printer().getTitle());
        assertEquals(PrintResult.OK, events.next());
    }

}
