package com.torrofen.stub;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a network printer (a device that can't be had here). It listens on loopback only,
 * on the ports it is given (0 picks a free one; read it back from the start method), speaks the
 * print protocols the engine's transports use (raw socket, LPD, IPP over HTTP, BJNP over UDP/TCP,
 * WPRT SOAP, the TPL handshake) and stores each job's bytes in a file of its jobs folder.
 *
 * Run: java -cp target/classes com.torrofen.stub.StandInPrinter dir=jobs raw=9100 lpd=5515 ipp=8631 bjnp=8611 wprt=8080 tpl=9101
 */
public class StandInPrinter implements Closeable {

	/** Answer LPD's receive-job command with this non-zero code (0: acknowledge). */
	public volatile int lpdRefusal = 0;
	/** IPP status code of every answer (0: successful-ok; e.g. 0x0507 printer not accepting jobs). */
	public volatile int ippStatus = 0;

	final File jobsDir;
	private final List<Closeable> services = new ArrayList<Closeable>();
	private final List<File> jobs = new ArrayList<File>();

	public StandInPrinter(File jobsDir) {
		this.jobsDir = jobsDir;
		jobsDir.mkdirs();
	}

	static InetAddress loopback() {
		return InetAddress.getLoopbackAddress();
	}

	/** Keeps a service to close with the printer; other protocols (e.g. discovery answers) join here. */
	public synchronized <T extends Closeable> T add(T service) {
		services.add(service);
		return service;
	}

	public int startRaw(int port) throws IOException {
		return add(new RawService(this, port)).getPort();
	}

	public int startLpd(int port) throws IOException {
		return add(new LpdService(this, port)).getPort();
	}

	public int startTpl(int port) throws IOException {
		return add(new TplService(this, port)).getPort();
	}

	public int startBjnp(int port) throws IOException {
		return add(new BjnpService(this, port)).getPort();
	}

	public int startIpp(int port) throws IOException {
		return startHttp(port, new IppService(this));
	}

	public int startWprt(int port) throws IOException {
		return startHttp(port, new WprtService(this));
	}

	private int startHttp(int port, HttpHandler handler) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(loopback(), port), 16);
		server.createContext("/", handler);
		server.start();
		add(new Closeable() {
			@Override
			public void close() {
				server.stop(0);
			}
		});
		return server.getAddress().getPort();
	}

	/** Stores one job's bytes as "<n>-<protocol>.prn" in the jobs folder. */
	synchronized File storeJob(String protocol, byte[] data) throws IOException {
		File file = new File(jobsDir, (jobs.size() + 1) + "-" + protocol + ".prn");
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		jobs.add(file);
		notifyAll();
		return file;
	}

	/** The files of the jobs stored so far, oldest first. */
	public synchronized List<File> getJobs() {
		return new ArrayList<File>(jobs);
	}

	/** Waits up to timeoutMs until at least count jobs are stored; returns the jobs stored by then. */
	public synchronized List<File> awaitJobs(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (jobs.size() < count && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return getJobs();
	}

	@Override
	public synchronized void close() {
		for (Closeable service : services) {
			try {
				service.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		services.clear();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		File dir = new File("stand-in-jobs");
		for (String arg : args) {
			if (arg.startsWith("dir=")) {
				dir = new File(arg.substring(4));
			}
		}
		StandInPrinter printer = new StandInPrinter(dir);
		for (String arg : args) {
			String[] kv = arg.split("=", 2);
			if (kv.length < 2 || kv[0].equals("dir")) {
				continue;
			}
			int port = Integer.parseInt(kv[1]);
			if (kv[0].equals("raw")) {
				port = printer.startRaw(port);
			} else if (kv[0].equals("lpd")) {
				port = printer.startLpd(port);
			} else if (kv[0].equals("ipp")) {
				port = printer.startIpp(port);
			} else if (kv[0].equals("bjnp")) {
				port = printer.startBjnp(port);
			} else if (kv[0].equals("wprt")) {
				port = printer.startWprt(port);
			} else if (kv[0].equals("tpl")) {
				port = printer.startTpl(port);
			} else {
				System.err.println("unknown protocol " + kv[0]);
				continue;
			}
			System.out.println(kv[0] + " on 127.0.0.1:" + port);
		}
		System.out.println("jobs go to " + dir.getAbsolutePath());
		Thread.currentThread().join(); // serve until stopped
	}
}
