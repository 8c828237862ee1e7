package com.torrofen.printservice.discover;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torrofen.printservice.DiscoverListener2;
import com.torrofen.printservice.DiscoverNotice;
import com.torrofen.printservice.DiscoveryCallback2;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.connection.SmbConnection;
import com.torrofen.printservice.log.Account;
import com.torrofen.printservice.smb.SmbAddress;
import com.torrofen.printservice.smb.SmbAuthException;
import com.torrofen.printservice.smb.SmbClient;
import com.torrofen.printservice.smb.SmbCredentials;
import com.torrofen.printservice.smb.netbios.NbtAddress;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class SmbDiscoveryTask extends DiscoverThread implements DiscoverListener2 {
	
	/**
	 * Most recent worker started by navigateTo; the next call captures it and joins it before
	 * touching shared state.
	 */
	private Thread workerThread;
	/**
	 * Mirrors the outer listener methods on the same state, but its enterPath splits the name only
	 * at a backslash.
	 */
	private DiscoverListener2 listener = new DiscoverListener2() {
		
		@Override
		public void enterPath(String name, String pass) {
			String domain = null;
			String username = name;
			int pos = name.indexOf("\\");
			if (pos >= 0) {
				domain = name.substring(0, pos);
				pos++;
				username = name.substring(pos);
			}
			currentFile.setCredentials(new SmbCredentials(domain, username, pass));
			navigateTo(currentFile);
		}
		
		@Override
		public void pushNode(DiscoverNotice node) {
			if (node != null) {
				navigateTo((SmbClient)node);
			}
		}

		@Override
		public void goBack() {
			navigateTo(null);
		}

		@Override
		public List<String> getPathNames() {
			ArrayList<String> names = new ArrayList<String>();
			if (pathStack.size() > 1) {
				for (int i = 1; i < pathStack.size(); i++) {
					names.add(pathStack.get(i).getServer());
				}
			}
			return names;
		}

	};
	
	private DiscoveryCallback2 callback;
	private SmbClient currentFile;
	
	/**
	 * Index 0 is the root node from start() or connect(), and getPathNames skips it. The top entry
	 * is the node whose contents are being listed.
	 */
	private Stack<SmbClient> pathStack = new Stack<SmbClient>();
	
	/**
	 * Vector lists shared by worker threads. They are cleared at the start of every navigation,
	 * and the same list objects, not copies, are handed to the callback.
	 */
	private List<DiscoverNotice> foundEntries = new Vector<DiscoverNotice>();
	private List<Printer2> printers = new Vector<Printer2>();

	private SharedPreferences prefs;
	
	public SmbDiscoveryTask(Context context, int order, DiscoveryCallback2 callback, Set<String> addresses) {
		super(context, order, "smb", addresses);

		this.callback = callback;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

	}

	public void connect(String serverAddress, String workgroup, String username, String password) {
		String address = serverAddress;
		
		if (!address.endsWith("/")) {
			address += "/";
		}
		if (username != null) {
			String url = "smb://" + address;
			try {
				currentFile = new SmbClient(url, new SmbCredentials(workgroup, username, password));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				currentFile = new SmbClient("smb://" + workgroup + "@" + address, SmbCredentials.ANONYMOUS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		navigateTo(currentFile);
	}
	
	@Override
	public void enterPath(String name, String pass) {
		String domain = null;
		String username = name;
		int pos = name.indexOf("\\");
		if (pos >= 0) {
			domain = name.substring(0, pos);
			pos ++;
			username = name.substring(pos);
		} else {
			pos = name.indexOf("/");
			if (pos >= 0) {
				domain = name.substring(0, pos);
				pos ++;
				username = name.substring(pos);
			}
		}
		currentFile.setCredentials(new SmbCredentials(domain, username, pass));
		navigateTo(currentFile);
	}

	@Override
	public void pushNode(DiscoverNotice node) {
		if (node != null) {
			navigateTo((SmbClient)node);
		}
	}

	@Override
	public void goBack() {
		navigateTo(null);
	}
	
	/**
	 * Returns the server name of each stack entry above the root, e.g. stack [root, WG, HOST]
	 * gives ["WG", "HOST"]; with only the root it is empty.
	 */
	@Override
	public List<String> getPathNames() {
		ArrayList<String> names = new ArrayList<String>();
		if (pathStack.size() > 1) {
			for (int i = 1; i < pathStack.size(); i++) {
				names.add(pathStack.get(i).getServer());
			}
		}
		return names;
	}
	
	@Override
	public synchronized void run() {
		super.run();
		PrintResult result = PrintResult.OK;
		try {
			for (String uri : uris) {
				String address = uri;
				String auth = prefs.getString("smb_auth", null);
				if (auth != null) {
					address = "smb://" + auth + "@" + address.substring(6);
				}
				SmbClient connection = new SmbClient(address);
				String info[] = null;
				try {
					// A failure here is only reported; info stays null and the model falls back to
					// the share name.
					info = connection.getPrinterInfo();
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
				
				com.torrofen.printservice.core.Printer printer = new com.torrofen.printservice.core.Printer(3);
				printer.owner = new Account();
				printer.capabilities = new Hashtable<String, String>(); 
				printer.online = true;
				
				String path = connection.getName();
				if (path.endsWith("/")) {
					path = path.substring(0, path.length() - 1);
				}
				
				printer.ids.add(address);
				printer.title = path;
				// The transport keeps both the plain URI and the address carrying the saved
				// credentials.
				printer.addTransport(new SmbConnection(uri, address));
				
                printer.owner.name = connection.getServer();
				
				if (info != null) {
					printer.model = info[1];
					printer.description = info[2];
				} else {
					printer.model = path;
				}

				printers.add(printer);
				callback.onPrintersUpdated(printers);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = PrintResult.DISCOVER_ERROR;
			Result error = Result.ERROR_SMB;
			error.setMessage(e.getMessage());
			result.setDetail(error);
		}
		callback.onFinished(result);
	}
	
	/**
	 * pathStack is cleared first so browsing restarts from the root. onFinished is called here
	 * only when the root SmbClient cannot be built; otherwise navigateTo or run reports
	 * completion.
	 */
	@Override
	public synchronized void start() {
		callback.onStart();
		PrintResult result = PrintResult.OK;
		pathStack.clear();
		try {
			if ((uris == null) || (uris.size() <= 0)) {
				navigateTo(new SmbClient("smb://", SmbCredentials.ANONYMOUS));
				return;
			} else {
				super.start();
				return;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = PrintResult.DISCOVER_ERROR;
			Result error = Result.ERROR_SMB;
			error.setMessage(e.getMessage());
			result.setDetail(error);
		}
		callback.onFinished(result);
	}
	
	private void navigateTo(final SmbClient node) {
		// A listing still running ends before this one touches the path and the lists.
		final Thread previous = workerThread;
		workerThread = new Thread() {

			@Override
			public void run() {
				if (previous != null) {
					try {
						previous.join();
					} catch (InterruptedException e) {
						return;
					}
				}
				// A null node means go back, but the root is never popped. A node is pushed only
				// when the stack is empty or it is not the same object as the top, so
				// re-navigating to the current node just lists it again.
				if (((node == null) && (pathStack.size() > 1))) {
					pathStack.pop();
				} else {
					if (pathStack.size() == 0 || (node != null && node != pathStack.lastElement())) {
						pathStack.add(node);
					}
				}
				printers.clear();
				foundEntries.clear();

				boolean workgroupMode = true;
				PrintResult result = PrintResult.OK;
				currentFile = pathStack.lastElement();
				try {
					// A printer node yields a single printer and finishes without listing. If
					// getType throws, the error is reported and listing proceeds.
					if (currentFile.getType() == SmbClient.TYPE_PRINTER) {
						String info[] = null;
						try {
							info = currentFile.getPrinterInfo();
						} catch (Exception e) {
							PrinterManager.reportError(e);
						}

						try {
							com.torrofen.printservice.core.Printer printer = new com.torrofen.printservice.core.Printer(3);
							printer.owner = new Account();
							printer.capabilities = new Hashtable<String, String>(); 
							printer.online = true;

							String path = currentFile.getName();
							if (path.endsWith("/")) {
								path = path.substring(0, path.length() - 1);
							}
							
							String address = currentFile.getPath();
							printer.ids.add(address);
							printer.title = path;
							// Credentials are flattened as domain;username:password, each part
							// only when non-null. The URL-encoded string is saved as smb_auth for
							// run() and for the retry below.
							String auth = "";
							SmbCredentials creds = currentFile.getCredentials();
							String domain = creds.getDomain();
							if (domain != null) {
								auth += domain + ";";
							}
							String username = creds.getUsername();
							if (username != null) {
								auth += username;
							}
							String password = creds.getPassword();
							if (password != null) {
								auth += ":" + password;
							}
							
							SharedPreferences.Editor edit = prefs.edit();
							edit.putString("smb_auth", java.net.URLEncoder.encode(auth));
							edit.commit();
							
							printer.addTransport(
									new SmbConnection(address, "smb://" + java.net.URLEncoder.encode(auth) + "@" + address.substring(6)));
							
			                printer.owner.name = currentFile.getServer();
							
							if (info != null) {
								printer.model = info[1];
								printer.description = info[2];
							} else {
								printer.model = path;
							}

							printers.add(printer);
						} catch (Exception e) {
							result = PrintResult.DISCOVER_ERROR;
							Result error = Result.ERROR_SMB;
							error.setMessage(e.getMessage());
							result.setDetail(error);
							PrinterManager.reportError(e);
						}
						callback.onNotices(foundEntries);
						callback.onPrintersUpdated(printers);
						callback.onFinished(result);
						workgroupMode = false;
					}
				} catch (Exception e) {
					PrinterManager.reportError(e);
				}
				
				// Only the authentication handler repeats this loop through continue. Success and
				// other failures fall through to onFinished and break.
				while (workgroupMode) {
					try {
						SmbClient[] children = null;
						
						try {
						
						children = currentFile.listFiles();

						} catch (SmbAuthException e) {
							throw e;
						} catch (Exception e) {
							// Listing failed: retry through the other addresses the host answers on
							String server = currentFile.getServer();
							String netbios = null;
							NbtAddress[] addresses = null;
							try {
								// netbios is the address the name resolves to. At least two NBT
								// addresses are needed for there to be any other address to try.
								netbios = SmbAddress.getByName(server).getHostAddress();
								addresses = NbtAddress.getAllByAddress(server);
							} catch (Exception ex) {
								ex.printStackTrace();
								throw e;
							}
							if (netbios == null || addresses == null || addresses.length < 2) {
								throw e;
							}

							String address = currentFile.getCanonicalPath();
							
							SmbCredentials creds = currentFile.getCredentials();
							String otherAddress = null;
							boolean found = false;
							// Each other address is tried by substituting it for the server name
							// in the canonical path, keeping the same credentials. An auth failure
							// goes to the credential handler, other failures try the next address,
							// and if every one fails the original exception is rethrown.
							for (int i = 0, l = addresses.length; i < l; i++) {
								otherAddress = addresses[i].getHostAddress();
								if (!netbios.equals(otherAddress)) {
									try {
										
										currentFile = new SmbClient(address.replace(server, otherAddress));
										currentFile.setCredentials(creds);
										
										children = currentFile.listFiles();
										
										found = true;
										break;
									} catch (SmbAuthException ex) {
										throw ex;
									} catch (Exception ex) {
									}
								}
							}
							if (!found) {
								throw e;
							}
						}
						
						// Workgroups and servers become navigable entries for pushNode. Printers
						// are built with the credentials of the listed parent, and other types are
						// ignored. A failure on one printer marks the result DISCOVER_ERROR, but
						// the remaining children are still processed.
						for (int i = 0; i < children.length; i++) {
							SmbClient file = children[i];
							int type = file.getType();
							
							if ((type == SmbClient.TYPE_WORKGROUP) || (type == SmbClient.TYPE_SERVER)) {
								foundEntries.add(file);
							}
							if (type == SmbClient.TYPE_PRINTER) {
								String info[] = null;
								try {
									info = children[i].getPrinterInfo();
								} catch (Exception e) {
									PrinterManager.reportError(e);
								}

								try {
									com.torrofen.printservice.core.Printer printer = new com.torrofen.printservice.core.Printer(3);
									printer.owner = new Account();
									printer.capabilities = new Hashtable<String, String>(); 
									printer.online = true;

									String path = children[i].getName();
									if (path.endsWith("/")) {
										path = path.substring(0, path.length() - 1);
									}
									
									String address = children[i].getPath();
									printer.ids.add(address);
									printer.title = path;
									String auth = "";
									SmbCredentials creds = currentFile.getCredentials();
									String domain = creds.getDomain();
									if (domain != null) {
										auth += domain + ";";
									}
									String username = creds.getUsername();
									if (username != null) {
										auth += username;
									}
									String password = creds.getPassword();
									if (password != null) {
										auth += ":" + password;
									}
									
									SharedPreferences.Editor edit = prefs.edit();
									edit.putString("smb_auth", java.net.URLEncoder.encode(auth));
									edit.commit();
									
									printer.addTransport(
											new SmbConnection(address, "smb://" + java.net.URLEncoder.encode(auth) + "@" + address.substring(6)));
									
	                                printer.owner.name = children[i].getServer();

									if (info != null) {
										printer.model = info[1];
										printer.description = info[2];
									} else {
										printer.model = path;
									}
									printers.add(printer);
								} catch (Exception e) {
									result = PrintResult.DISCOVER_ERROR;
									Result error = Result.ERROR_SMB;
									error.setMessage(e.getMessage());
									result.setDetail(error);
									PrinterManager.reportError(e);
								}
							}
						}
						callback.onNotices(foundEntries);
						callback.onPrintersUpdated(printers);
					} catch (SmbAuthException e) {
						// Try anonymous, then guest, then saved credentials, then domain-qualified ones
						SmbCredentials creds = currentFile.getCredentials();
						// The checks compare identity with the shared constants, so anonymous
						// credentials move to guest and then continue.
						if (creds == SmbCredentials.ANONYMOUS) {
							currentFile.setCredentials(SmbCredentials.GUEST);
						} else {
							if (creds == SmbCredentials.GUEST) {

								// Saved credentials are tried only if they differ from the current
								// ones; otherwise control falls through to the domain step.
								SmbCredentials savedCreds = new SmbCredentials(prefs.getString("smb_auth", null));
								if (savedCreds != null && !creds.equals(savedCreds)) {
									currentFile.setCredentials(savedCreds);
									continue;
								}
								
							}
							// domain is the server name at stack index 1 and path is the top
							// entry's server name once the depth exceeds two.
							String domain = null;
							if (pathStack.size() > 1) {
								domain = pathStack.get(1).getServer();
							}
							String path = null;
							if (pathStack.size() > 2) {
								path = pathStack.lastElement().getServer();
							}
							// With stack [root, WG, HOST] and credentials for domain X, the retry
							// uses domain WG. Once WG fails it retries with HOST, and once HOST
							// fails it cancels.
							if ((domain == null) || ((creds.getDomain()).equals(domain)) || ((creds.getDomain()).equals(path))) {
								if ((path == null) ||((creds.getDomain()).equals(path))) {

									// This return skips onFinished. currentFile still refers to
									// the rejected client, so enterPath can attach new credentials
									// and navigate back to it.
									callback.onCancel();
									pathStack.pop();
									return;

								} else {
									currentFile.setCredentials(new SmbCredentials(path, creds.getUsername(), creds.getPassword()));
								}
							} else {
								currentFile.setCredentials(new SmbCredentials(domain, creds.getUsername(), creds.getPassword()));
							}
						}
						continue;
					} catch (Exception e) {
						e.printStackTrace();
						result = PrintResult.DISCOVER_ERROR;
						Result error = Result.ERROR_SMB;
						error.setMessage(e.getMessage());
						result.setDetail(error);
						// The failed node is removed so the path ends at the last node that
						// listed.
						pathStack.pop();
						PrinterManager.reportError(e);
					} catch (Error e) {
						e.printStackTrace();
						result = PrintResult.DISCOVER_ERROR;
						Result error = Result.ERROR_SMB;
						error.setMessage(e.getMessage());
						result.setDetail(error);
						pathStack.pop();
						PrinterManager.reportError(e);
					}
					callback.onFinished(result);
					break;
				}
				// Only the latest worker clears the field, so an older thread finishing late
				// cannot drop a newer worker that a later navigateTo must join.
				if (workerThread == this) {
					workerThread = null;
				}
			}
		};

		workerThread.start();
	}
}
