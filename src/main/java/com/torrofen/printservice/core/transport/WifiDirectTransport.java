/*
 * Prints over a Wi-Fi Direct link. open() discovers the peer whose device address equals uri,
 * connects to it with push-button setup, waits for the group owner address, and then opens a TCP
 * socket to port 9100 of that address. Broadcast receivers and P2P callbacks are delivered on the
 * main looper and write volatile flags, while the calling thread spins with Thread.yield until a
 * flag changes or a time limit passes. openStream(true) only runs discoverPeers, a discovery-only
 * check. close() removes the P2P group only after open() reached the connected state, and getError
 * reads the printer's reply once output is shut down.
 */
package com.torrofen.printservice.core.transport;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.torrofen.printservice.PrinterManager;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import lombok.SneakyThrows;

@TargetApi(16)
public class WifiDirectTransport extends TransportBase {

	/**
	 * Static, so open() and close() of every instance share one monitor and never run at the same
	 * time.
	 */
	private static final Object lock = new Object();
	private boolean connected = false;
	private Socket socket = null;
	/**
	 * These four flags are volatile because receivers and listeners on the main looper write them
	 * while the calling thread polls them.
	 */
	private volatile boolean discovering;
	private volatile boolean peerFound;
	private volatile InetAddress peerAddress;
	private volatile String discoverError;
	/**
	 * Discovery wait in milliseconds, default 5000. Half of it bounds the connection-info wait and
	 * the removeGroup wait in close().
	 */
	private int discoverTimeout = PrinterManager.getAdvancedSettings().getInt("timeout_init_wifidirect_discover", 5000);

	private WifiP2pManager p2pManager;
	private WifiP2pManager.Channel channel;
	private WifiP2pConfig p2pConfig;

	public WifiDirectTransport(String name, String uri) {
		super(name, uri);
	}

	@Override
	@SneakyThrows
	public OutputStream openStream(boolean getMarginsOnly) {
		// With getMarginsOnly, discovery alone decides whether the printer is reachable, and null
		// is returned.
		if (getMarginsOnly) {
			discoverPeers();
		} else {
			// The socket is created before open() because open() connects it once the peer address
			// is known.
			socket = new Socket();
			open();
			stream = new BufferedOutputStream(socket.getOutputStream());
			return stream;
		}
		return null;
	}

	@Override
	@SneakyThrows
	public void open() {
		synchronized (lock) {
			// Resetting the flags stops values left by an earlier run from ending the waits below
			// at once.
			discoverError = null;
			peerFound = false;
			peerAddress = null;
			discovering = false;
			Context appContext = PrinterManager.appContext.getApplicationContext();

			p2pConfig = new WifiP2pConfig();
			p2pConfig.deviceAddress = uri;
			// Push-button configuration, so no PIN is involved.
			p2pConfig.wps.setup = WpsInfo.PBC;

			p2pManager = (WifiP2pManager) appContext.getSystemService(Context.WIFI_P2P_SERVICE);
			// Passing the main looper means all listener and receiver callbacks run on the main
			// thread, not on the caller's thread.
			channel = p2pManager.initialize(appContext, appContext.getMainLooper(), null);
			BroadcastReceiver p2pReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
						int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
						if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
							discoverError = "wifi p2p disabled";
						}
					} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
						// peerAddress is set only when a group has formed, and this is the signal
						// that ends the connect wait.
						p2pManager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
							@Override
							public void onConnectionInfoAvailable(WifiP2pInfo info) {
								if (info.groupFormed) {
									peerAddress = info.groupOwnerAddress;
								}
							}
						});
					} else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
						int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
						// Any state other than started, including the -1 default, clears the flag.
						if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
							discovering = true;
						} else {
							discovering = false;
						}
					} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
						p2pManager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
							@Override
							public void onPeersAvailable(WifiP2pDeviceList peers) {
								// peerFound is set when any listed device's address equals uri.
								// Within one run it is never cleared.
								for (WifiP2pDevice dev : peers.getDeviceList()) {
									if (uri.equals(dev.deviceAddress)) {
										peerFound = true;
									}
								}
							}
						});
					}
				}
			};

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			// The receiver is registered before discovery starts, so the peers-changed broadcasts
			// it triggers are not missed.
			appContext.registerReceiver(p2pReceiver, intentFilter);

			p2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onFailure(int error) {
					discoverError = "discover peers failure " + error;
				}
			});

			long discoverStartTime = System.currentTimeMillis();
			boolean discoverTimeoutExpired = false;
			// The flags are checked before the clock, so a peer found on the last pass still
			// counts. With the default 5000, the loop gives up once more than 5000 ms have passed.
			do {
				Thread.yield();
				if (peerFound || discoverError != null) {
					break;
				}
				discoverTimeoutExpired = System.currentTimeMillis() - discoverStartTime > discoverTimeout;
			}
			while (!discoverTimeoutExpired);

			// An error takes precedence over a timeout. Every failure path stops discovery if it
			// is still running and unregisters the receiver before it throws.
			if (discoverError != null) {
				if (discovering) {
					stopDiscovery();
				}
				appContext.unregisterReceiver(p2pReceiver);
				throw new Exception(discoverError);
			}
			if (discoverTimeoutExpired) {
				if (discovering) {
					stopDiscovery();
				}
				appContext.unregisterReceiver(p2pReceiver);
				throw new Exception("discover timeout, device not found");
			}

			// A one-element array lets the anonymous listener hand its result back to this thread.
			final WifiP2pInfo[] infoRef = new WifiP2pInfo[1];
			infoRef[0] = null;
			long requestConnectionInfoStartTime = System.currentTimeMillis();
			p2pManager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
				@Override
				public void onConnectionInfoAvailable(WifiP2pInfo info) {
					infoRef[0] = info;
				}
			});
			boolean requestInfoTimeoutExpired = false;
			do {
				Thread.yield();
				// The wait is bounded by half the discovery timeout, for example 5000 / 2 = 2500
				// ms.
				requestInfoTimeoutExpired = System.currentTimeMillis() - requestConnectionInfoStartTime >= discoverTimeout / 2;
			}
			while (infoRef[0] == null && !requestInfoTimeoutExpired);
			if (infoRef[0] == null) {
				if (discovering) {
					stopDiscovery();
				}
				appContext.unregisterReceiver(p2pReceiver);
				throw new Exception("requestConnectionInfo timeout");
			}

			// An existing group is removed first. The connection is attempted 300 ms after
			// removeGroup either succeeds or fails. The old group's owner, which the replayed
			// connection broadcast may have set, must not end the connect wait.
			if (infoRef[0].groupFormed) {
				peerAddress = null;
				p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
					@Override
					public void onSuccess() {
						try {
							// These 300 ms pass inside the removeGroup callback, so connect() is
							// issued only after the connect wait below has already started.
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						connectToPeer();
					}

					@Override
					public void onFailure(int reason) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						connectToPeer();
					}
				});
			} else {
				connectToPeer();
			}

			// The connect wait has a fixed limit of 60000 ms. It ends early when the connection
			// broadcast supplies peerAddress or when connectToPeer reports a failure.
			long connectStartTime = System.currentTimeMillis();
			boolean connectTimeoutExpired = false;
			do {
				Thread.yield();
				if (discoverError != null || peerAddress != null) {
					break;
				}
				connectTimeoutExpired = System.currentTimeMillis() - connectStartTime > 60000;
			}
			while (!connectTimeoutExpired);

			if (discoverError != null) {
				if (discovering) {
					stopDiscovery();
				}
				appContext.unregisterReceiver(p2pReceiver);
				throw new Exception(discoverError);
			}
			if (connectTimeoutExpired) {
				if (discovering) {
					stopDiscovery();
				}
				appContext.unregisterReceiver(p2pReceiver);
				throw new Exception("connection timeout");
			}
			// Set here so that close() knows a group exists and removes it.
			connected = true;

			if (peerAddress == null) {
				appContext.unregisterReceiver(p2pReceiver);
				throw new Exception("address is null");
			}

			System.out.println("!!! direct " + peerAddress.getHostName() + " 9100");
			// The connect timeout and the read timeout both come from "timeout_raw", default 15000
			// ms.
			socket.connect(new InetSocketAddress(peerAddress.getHostName(), 9100), PrinterManager.getAdvancedSettings().getInt("timeout_raw", 15000));
			socket.setSoTimeout(PrinterManager.getAdvancedSettings().getInt("timeout_raw", 15000));

			appContext.unregisterReceiver(p2pReceiver);
		}
	}

	/**
	 * A success needs no action because the connection broadcast reports it. A failure ends the
	 * connect wait in open() through discoverError.
	 */
	private void connectToPeer() {
		p2pManager.connect(channel, p2pConfig, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int reason) {
				discoverError = "connection error";
			}
		});
	}

	private void stopDiscovery() {
		// An array lets the listener flag a failure that the polling loop can see.
		final boolean[] stopDiscoveryFailed = { false };
		if (p2pManager != null) {
			p2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onFailure(int i) {
					stopDiscoveryFailed[0] = true;
				}
			});
			long stopStartTime = System.currentTimeMillis();
			boolean timeoutExpired = false;
			do {
				Thread.yield();
				timeoutExpired = System.currentTimeMillis() - stopStartTime >= 2000;
			}
			while (discovering && !stopDiscoveryFailed[0] && !timeoutExpired);
		}
		// Cleared in every case, so callers never call stopDiscovery twice for one run.
		discovering = false;
	}

	@Override
	@SneakyThrows
	public void close() {
		synchronized (lock) {
			// The buffered stream is closed before the socket so that its pending bytes are
			// flushed first.
			if (stream != null) {
				stream.close();
			}
			if (socket != null) {
				socket.close();
			}
			if (connected && p2pManager != null && channel != null) {
				// Cleared so that an old error does not end the removeGroup wait at once.
				discoverError = null;
				final boolean[] operationSuccess = { false };
				long removeGroupStartTime = System.currentTimeMillis();
				p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
					@Override
					public void onSuccess() {
						operationSuccess[0] = true;
					}

					@Override
					public void onFailure(int i) {
						discoverError = "removeGroup in close fail";
					}
				});
				boolean timeoutExpired = false;
				do {
					Thread.yield();
					if (discoverError != null || operationSuccess[0]) {
						break;
					}
					// Bounded by half the discovery timeout, 2500 ms by default.
					timeoutExpired = System.currentTimeMillis() - removeGroupStartTime > discoverTimeout / 2;
				}
				while (!timeoutExpired);
				if (discoverError != null) {
					throw new Exception(discoverError);
				}
				if (timeoutExpired) {
					throw new Exception("close timeout");
				}
				// Cleared only after removeGroup succeeds. If either exception is thrown,
				// connected stays true.
				connected = false;
			}
		}
		System.out.println("!!! transport closed");
	}

	@Override
	@SneakyThrows
	public String getError() {
		// socket stays null when only discovery ran, and then no error is reported.
		if (socket != null) {
			// The 1 second read timeout is what ends the loop below when the printer keeps the
			// connection open. The timeout exception is swallowed.
			socket.setSoTimeout(1000); // 1sec.
			InputStream in = socket.getInputStream();
			// Shutting down output tells the printer that all data has been sent, while the input
			// side stays readable.
			socket.shutdownOutput();
			byte[] buf = new byte[4096];
			String receivedStr = "";
			try {
				int n;
				while ((n = in.read(buf)) != -1) {
					receivedStr += new String(buf, 0, n);
				}
			} catch (SocketTimeoutException e) {
			}
			// An empty reply or a first byte of 0 means no error. A one-byte reply becomes a code,
			// for example byte 3 gives "Error: Result code 3", and a longer reply is returned as
			// text.
			if (receivedStr.length() > 0 && (int) receivedStr.getBytes()[0] != 0) {
				return "Error: " + (receivedStr.length() == 1 ? ("Result code " + ((int) receivedStr.getBytes()[0])) : receivedStr);
			}
		}
		return null;
	}

	/**
	 * Runs the same discovery as open() but never connects. It always stops discovery and
	 * unregisters the receiver before it throws any error it recorded.
	 */
	private void discoverPeers() throws Exception {
		Context appContext = PrinterManager.appContext.getApplicationContext();
		p2pManager = (WifiP2pManager) appContext.getSystemService(Context.WIFI_P2P_SERVICE);
		channel = p2pManager.initialize(appContext, appContext.getMainLooper(), null);

		discoverError = null;
		peerFound = false;
		discovering = false;
		BroadcastReceiver p2pReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
					int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
					if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
						discoverError = "wifi p2p disabled";
					}
				} else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
					int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
					if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
						discovering = true;
					} else {
						discovering = false;
					}
				} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
					p2pManager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
						@Override
						public void onPeersAvailable(WifiP2pDeviceList peers) {
							for (WifiP2pDevice dev : peers.getDeviceList()) {
								if (uri.equals(dev.deviceAddress)) {
									peerFound = true;
								}
							}
						}
					});
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		appContext.registerReceiver(p2pReceiver, intentFilter);

		p2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int reason) {
				discoverError = "discover peers failure " + reason;
			}
		});

		long discoverStartTime = System.currentTimeMillis();
		boolean discoverTimeoutExpired = false;
		do {
			Thread.yield();
			if (peerFound || discoverError != null) {
				break;
			}
			discoverTimeoutExpired = System.currentTimeMillis() - discoverStartTime > discoverTimeout;
		}
		while (!discoverTimeoutExpired);
		// The timeout is recorded instead of thrown so that the stop and unregister steps below
		// still run.
		if (discoverTimeoutExpired) {
			discoverError = "discover timeout, device not found";
		}

		// No listener is given. Completion is seen through the discovering flag, which the
		// discovery-changed broadcast clears.
		p2pManager.stopPeerDiscovery(channel, null);

		long stopDiscoverStartTime = System.currentTimeMillis();
		boolean discoverStopTimeoutExpired = false;
		do {
			Thread.yield();
			if (!discovering) {
				break;
			}
			discoverStopTimeoutExpired = System.currentTimeMillis() - stopDiscoverStartTime > 2000;
		}
		while (!discoverStopTimeoutExpired);

		// A stop timeout is reported only when nothing failed earlier, so the first cause is kept.
		if (discoverStopTimeoutExpired && discoverError == null) {
			discoverError = "discover stop timeout";
		}

		appContext.unregisterReceiver(p2pReceiver);

		if (discoverError != null) {
			throw new Exception(discoverError);
		}
	}

}
