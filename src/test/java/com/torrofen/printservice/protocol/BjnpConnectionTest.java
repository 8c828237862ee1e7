package com.torrofen.printservice.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torrofen.printservice.PrinterManager;
import com.torrofen.stub.StandInPrinter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BjnpConnectionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter printer;

	@Before
	public void setUp() {
		PrinterManager.appContext = RuntimeEnvironment.getApplication(); // its advanced settings
	}

	@After
	public void tearDown() {
		if (printer != null) {
			printer.close();
		}
	}

	@Test
	public void jobLongerThanOnePacketArrivesWhole() throws Exception {
		printer = new StandInPrinter(folder.newFolder());
		int port = printer.startBjnp(0);
		byte[] job = new byte[70000];
		for (int i = 0; i < job.length; i++) {
			job[i] = (byte) (i * 7);
		}

		BjnpConnection connection = new BjnpConnection();
		connection.connectWithTimeout(new InetSocketAddress("127.0.0.1", port), 5000);
		OutputStream out = connection.getOutputStream();
		out.write(job, 0, 100);
		out.write(job, 100, job.length - 100);
		connection.close();

		List<File> jobs = printer.awaitJobs(1, 5000);
		assertEquals(1, jobs.size());
		assertArrayEquals(job, Files.readAllBytes(jobs.get(0).toPath()));
	}

	@Test
	public void silentPrinterFailsTheConnect() throws Exception {
		printer = new StandInPrinter(folder.newFolder());
		int port = printer.startRaw(0); // TCP only: no BJNP answer over UDP
		try {
			new BjnpConnection().connect(new InetSocketAddress("127.0.0.1", port), 300);
			fail();
		} catch (IOException e) {
			assertEquals("BJNP printer does not answer", e.getMessage());
		}
	}
}
