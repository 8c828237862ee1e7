/*
 * Finds printers on the cloud print service for one account or one access token and hands them to
 * a CloudListener. run checks for a network, then either fetches an account token through
 * AccountManager or asks the listener for an access token; both paths end in searchPrinters.
 * searchPrinters calls the search endpoint, turns each returned GPrinter into a Printer2 through
 * toPrinterInfo, and reports through onPrintersUpdated and onFinished. An authorization rejection
 * triggers one token refresh and a nested search. The token sits in the shared tokens array, and
 * retried and authState limit the refresh and consent round trips.
 */
package com.torrofen.printservice.discover;

import com.torrofen.printservice.Result;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.torrofen.printservice.CloudListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.security.Request;
import com.torrofen.printservice.log.JsonParser;
import com.torrofen.printservice.core.connection.CloudConnection;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

public class DiscoverCloud extends DiscoverThread {

	/** The cloud print service; the system property printservice.cloudprint points it elsewhere. */
	static String server() {
		return System.getProperty("printservice.cloudprint", "https://www.google.com/cloudprint");
	}
	
	/**
	 * These classes mirror the JSON of the search response, which JsonParser reads into
	 * GPrinterList, with every value kept as a string.
	 */
	public static class PrinterDescriptionSection {
		public Duplex duplex;
		public Color color;
		public MediaSize media_size;
	}
	
	public static class CloudDeviceDescription {
		public PrinterDescriptionSection printer;
	}
	
	public static class GPrinterList {
		public String success;
		public ArrayList<GPrinter> printers;
	}
	
	public static class GPrinter {
		public String id;
		public String name;
		public String displayName;
		public String type;
		public String description;
		public String status;
		public String capsFormat;
		public CloudDeviceDescription capabilities;
		public String proxy;
	}
	
	public static class Duplex {
		public ArrayList<DuplexOption> option;
	}
	
	public static class DuplexOption {
		public String type;
		public String is_default;
	}
	
	public static class Color {
		public ArrayList<ColorOption> option;
	}
	
	public static class ColorOption {
		public String type;
		public String custom_display_name;
		public String vendor_id;
		public String is_default;
		
	}
	
	public static class MediaSize {
		public ArrayList<MediaSizeOption> option;
	}
	
	public static class MediaSizeOption {
		public String name;
		public String width_microns;
		public String height_microns;
		public String is_default;
		public String custom_display_name;
		public String vendor_id;
	}
	
	CloudListener listener;
	/**
	 * Starts at 0 and becomes 1 once a consent intent has gone to the listener; a second intent
	 * while it is 1 is not forwarded, and the search then runs without a token.
	 */
	private int authState;
	private String accountName;
	private SharedPreferences prefs;
	private String sessionName;
	/**
	 * Index 0 holds the account name (account mode only), and index 1 holds the token sent in the
	 * Authorization header.
	 */
	private String[] tokens;
	private Vector<Printer2> printers;
	/**
	 * Key passed to listener.getAccessToken when no account name is given; whether it is null also
	 * sets the last CloudConnection argument.
	 */
	private String tokenKey;
	/**
	 * Set on the first 401, 403 or expired-token reply, so the token is refreshed at most once per
	 * instance.
	 */
	private boolean retried;

	public DiscoverCloud(Context context, int order, SharedPreferences prefs,
			String sessionName, String accountName, String token, CloudListener listener) {
		super(context, order, "cloud", null);
		this.prefs = prefs;
		this.sessionName = sessionName;
		this.listener = listener;
		printers = new Vector<Printer2>();
		retried = false;
		this.accountName = accountName;
		tokenKey = token;
	}
	
	@Override
	public void run() {
		super.run();
		// With no network interface the run ends at once with an Ethernet error; with neither
		// accountName nor tokenKey set it ends without calling the listener.
		if (PrinterManager.hasNetworkInterface()) {
			if (accountName != null) {
				fetchTokenForAccount(accountName);
			} else if (tokenKey != null) {
				tokens = new String[2];
				tokens[1] = listener.getAccessToken(tokenKey);
				if (tokens[1] != null) {
					searchPrinters();
				} else {
					PrintResult result = PrintResult.DISCOVER_ERROR;
					result.setDetail(Result.ERROR_CLOUD_AUTHORIZATION_FAILED);
					listener.onFinished(result);
				}
			}
		} else {
			PrintResult result = PrintResult.DISCOVER_ERROR;
			result.setDetail(Result.ERROR_ETHERNET);
			listener.onFinished(result);
		}
	}
	
	private void fetchTokenForAccount(String accountName) {
		
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
		}
		tokens = new String[2];
		tokens[0] = accountName;
		
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		try {
			Account account = null;
			// Only Google-type accounts are scanned, and if several share the name the last one
			// wins.
			Account accounts[] = accountManager.getAccountsByType("com.google");
			for (int i = 0; i < accounts.length; i++) {
				if (accounts[i].name.equals(accountName)) {
					account = accounts[i];
				}
			}
			if (account != null) {
				// getResult blocks until the token request completes; when the user must still
				// grant access, the bundle carries an intent instead of a token.
				Bundle response = accountManager.getAuthToken(account, "cloudprint", false, null, null).getResult();
				Intent intent =  (Intent)response.getParcelable("intent");
				if (intent != null) {
					// Returning here skips the search and onFinished for this call.
					if (authState == 0) {
						authState = 1;
						listener.onIntent(intent);
						return;
					}
				} else {
					tokens[1] = response.getString("authtoken");
					if (authState == 1) {
						authState = 0;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			PrinterManager.reportError(e);
		}
		// Exceptions, a missing account and a repeated intent all fall through to the search,
		// which reports an authorization failure because tokens[1] is still null.
		authState = 0;
		searchPrinters();
	}
	
	private void searchPrinters() {
		String error = null;
		PrintResult printResult = PrintResult.OK;
		if (tokens[1] != null) {
			Request connection = null;
			try {
				String authorization;
				// Account tokens use the GoogleLogin scheme, and listener tokens use the Bearer
				// scheme.
				if (accountName != null) {
					authorization = "GoogleLogin auth=" + tokens[1];
				} else {
					authorization = "Bearer " + tokens[1];
				}
				connection = Request.create(context);
				connection.setTimeout(15000);
				connection.setUserAgent(sessionName);
				connection.addHeader("Authorization", authorization);
				connection.addHeader("X-CloudPrint-Proxy", "PrintService");
				connection.get(server() + "/search?output=json");
				connection.logResponse();
				
				int responseCode = connection.getResponseCode();
				if (responseCode == 200) {
					GPrinterList printerList = (GPrinterList) JsonParser.parse(
							new BufferedInputStream(connection.getResponseStream()), GPrinterList.class);
					if (printerList != null && printerList.printers != null) {
						for (int i = 0; i < printerList.printers.size(); i++) {
							GPrinter printer = printerList.printers.get(i);
							printers.add(toPrinterInfo(printer));
						}
					}
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("cloud_token", tokens[1]);
					editor.commit();
				} else if (responseCode == 403 || responseCode == 401 ||
						"Token expired".equalsIgnoreCase(connection.getReasonPhrase())) {
					// Each refresh branch calls fetchTokenForAccount or searchPrinters, which
					// report to the listener themselves, so this call returns without reporting;
					// the finally block still closes this connection once the nested call returns.
					if (!retried) {
						retried = true;
						if (accountName != null) {
							AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
							if (accountManager != null) {
								try {
									accountManager.invalidateAuthToken("com.google", tokens[1]);
									fetchTokenForAccount(tokens[0]);
									return;
								} catch (Exception e) {
									e.printStackTrace();
									error = e.getMessage();
									PrinterManager.reportError(e);
								}
							} else {
								// Without an AccountManager, the account's cached cloud_token_
								// entry is removed before the token is fetched again.
								SharedPreferences.Editor editor = prefs.edit();
								editor.remove("cloud_token_" + tokens[0]);
								editor.commit();
								fetchTokenForAccount(tokens[0]);
								return;
							}
						} else {
							tokens[1] = listener.getAccessToken(tokenKey);
							// without a token the nested search reports the authorization failure
							searchPrinters();
							return;
						}
					} else {
						error = "Error: " + connection.getResponseCode() + " " + connection.getReasonPhrase();
					}
				} else {
					error = "Error: " + connection.getResponseCode() + " " + connection.getReasonPhrase();
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				PrinterManager.reportError(e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		} else {
			printResult = PrintResult.DISCOVER_ERROR;
			printResult.setDetail(Result.ERROR_CLOUD_AUTHORIZATION_FAILED);
		}
		
		// error stays null both on success and when there was no token, so in the no-token case
		// onPrintersUpdated still receives the unfilled list before onFinished reports the
		// authorization error.
		if (error == null) {
			listener.onPrintersUpdated(printers);
		} else {
			printResult = PrintResult.DISCOVER_ERROR;
			Result detail = Result.ERROR_CLOUD;
			detail.setMessage(error);
			printResult.setDetail(detail);
		}
		listener.onFinished(printResult);
	}
	
	public Printer2 toPrinterInfo(GPrinter printer) {
		Printer printerInfo = new Printer(2);
		printerInfo.ids.add(printer.id + "@cloudprint.google.");
		printerInfo.online = (printer.status == null || "".equals(printer.status) || "0".equals(printer.status));
		printerInfo.title = toUtf8(printer.displayName != null ? printer.displayName : printer.name);
		printerInfo.model = toUtf8(printer.name);
		printerInfo.owner = new com.torrofen.printservice.log.Account();
		printerInfo.owner.name = "Google Cloud";
		CloudConnection connection = new CloudConnection(printer.id + "@cloudprint.google.",
				server() + "/submit", sessionName, prefs, tokenKey == null);
		printerInfo.addTransport(connection);
		return printerInfo;
	}
	
	/**
	 * Takes the low byte of each char and decodes the bytes as UTF-8, which restores text whose
	 * UTF-8 bytes were read as one char per byte, so "Ã©" (0xC3, 0xA9) becomes "é". Bits above the
	 * low byte are dropped, and on the exception the input comes back unchanged.
	 */
	private String toUtf8(String s) {
		if (s != null) {
			try { 
				char [] chars = new char[s.length()];
				s.getChars(0, s.length(), chars, 0);
				byte [] bytes = new byte[chars.length];
				for (int i = 0; i < bytes.length; i++) { 
					bytes[i] = (byte) (chars[i] & 0xff);
				}
				s = new String(bytes, "UTF-8"); 
			} catch (UnsupportedEncodingException e) {
			}
		}
		return s;
	}

}
