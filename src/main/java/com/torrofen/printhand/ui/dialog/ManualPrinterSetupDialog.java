/*
 * Lets the user add a network printer by hand: a protocol spinner fills in default ports, and the
 * OK button starts connectManualPrinter instead of closing the dialog. A worker thread builds a
 * Connection from the form and either test-opens its transport (raw, LPD, IPP, BJNP, WPRT) or
 * probes a Star Micronics printer over TCP. It reports to handler as message 0 (error), 1
 * (connected) or 2 (Star printer ready). The handler then publishes the printer through
 * ActivityPrinter's static fields and moves on to driver selection or driver setup. serviceName
 * and printerConnection are shared between the worker thread and the handler.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityDriversBrowser;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.DriversBrowserFragment;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.DriverHandleInfo;
import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.ListListener;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.connection.BjnpConnection;
import com.torrofen.printservice.core.connection.IppConnection;
import com.torrofen.printservice.core.connection.LpdConnection;
import com.torrofen.printservice.core.connection.RawConnection;
import com.torrofen.printservice.core.connection.StarMicronicsConnection;
import com.torrofen.printservice.core.connection.Connection;
import com.torrofen.printservice.core.connection.WrptConnection;
import com.torrofen.printservice.discover.ConnectionProbe;
import com.torrofen.printservice.log.Account;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

public class ManualPrinterSetupDialog extends android.support.v4.app.DialogFragment {

	private HostActivity activity;
	private View rootView;
	private EditText printerNameField;
	private Spinner protocolSpinner;
	private EditText portField;
	private EditText ipAddressField;
	private EditText queueField;
	private TextView queueLabel;
	private TextView portLabel;
	
	private SharedPreferences preferences;
	/**
	 * Next counter value, read as the stored value plus one. Only handler message 1 writes it
	 * back, so a failed attempt reuses the same number.
	 */
	private int printerIncrement;
	/**
	 * Built as "manual_printer" + increment + "id"; for example, a stored 3 gives
	 * "manual_printer4id". It prefixes the service name for spinner positions 0 to 4.
	 */
	private String printerKeyPrefix;
	private String serviceName;
	/**
	 * Written on the worker thread and read by the handler for messages 1 to 3. The IPP retry
	 * replaces it, so the handler sees the connection that actually opened.
	 */
	private Connection printerConnection;
	private Button positiveButton;

	/**
	 * Default port for spinner positions 0 to 4, in the same order as the protocol switch in
	 * connectManualPrinter. Position 5 has no entry and is handled separately.
	 */
	private static final int[] defaultPorts = { 9100, 515, 631, 8611, 80 };
	
	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View convertView, int position, long id) {
			// Position 5 is the Star Micronics TCP probe, which needs only the address, so port
			// and queue inputs are hidden and the port is cleared. Indexing defaultPorts with 5
			// would be out of range.
			if (position == 5) {
				portField.setText("");
				portField.setVisibility(View.GONE);
				queueField.setVisibility(View.GONE);
				portLabel.setVisibility(View.GONE);
				queueLabel.setVisibility(View.GONE);
			} else {
				// Choosing a protocol overwrites any typed port with its default; for example,
				// position 2 fills in 631.
				portField.setText(Integer.toString(defaultPorts[position]));
				portField.setVisibility(View.VISIBLE);
				queueField.setVisibility(View.VISIBLE);
				portLabel.setVisibility(View.VISIBLE);
				queueLabel.setVisibility(View.VISIBLE);
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (HostActivity)getActivity();
		preferences = activity.getPreferences(Context.MODE_PRIVATE);
		printerIncrement = preferences.getInt("printer_increment", 0) + 1;
		printerKeyPrefix = "manual_printer" + printerIncrement + "id";
		rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_printer_manual_setup, null);
		printerNameField = (EditText) rootView.findViewById(R.id.printer_name);
		protocolSpinner = (Spinner) rootView.findViewById(R.id.protocol);
		ipAddressField = (EditText) rootView.findViewById(R.id.ip_address);
		portField = (EditText) rootView.findViewById(R.id.port_number);
		queueField = (EditText) rootView.findViewById(R.id.queue);
		portLabel = (TextView) rootView.findViewById(R.id.port_number_text);
		queueLabel = (TextView) rootView.findViewById(R.id.queue_text);
		
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                R.array.printing_protocols, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocolSpinner.setAdapter(adapter);
        protocolSpinner.setOnItemSelectedListener(itemSelectedListener);
		
		// The positive listener is empty because onStart replaces the button's click handling, so
		// OK starts a connection instead of dismissing.
		return new AlertDialog.Builder(getActivity())
			.setView(rootView)
			.setTitle(getResources().getString(R.string.app_name))
			.setIcon(getResources().getDrawable(R.drawable.ic_launcher2))
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}

			})
			.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}

			})
			.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// make sure the dialog is not hidden on touch outside
		final AlertDialog dialog = (AlertDialog) getDialog();
		dialog.setCanceledOnTouchOutside(false);
		
		// Setting a View listener on the button overrides AlertDialog's dismiss-on-click, so the
		// dialog stays up while connecting and is closed later by onActivityResult or the user.
		positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
		if (positiveButton != null) 
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					connectManualPrinter();
				}
			});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1 comes from openDriverSelection. A cancelled driver browser leaves this
		// dialog open for another try; any other result closes it and finishes the host with
		// result 1.
		switch(requestCode){
		case 1:
			if (resultCode == Activity.RESULT_CANCELED)
				break;
			getDialog().cancel();
			activity.setResult(1);
			activity.finish();
			break;
		}
	}
	
	private void connectManualPrinter() {
		
		// Progress stays visible until the handler dismisses dialogs for message 0, 1 or 3.
		activity.showProgress(getString(R.string.label_processing));
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				String printerName = printerNameField.getText().toString();
				String address = ipAddressField.getText().toString();
				String port = portField.getText().toString();
				String queuePath = queueField.getText().toString();
				// Normalises the queue to a leading slash, so "q" becomes "/q" and the URIs read
				// host:port/q. An empty queue stays empty.
				if(queuePath.length()>0 && !queuePath.startsWith("/")){
					queuePath = "/" + queuePath;
				}
				
				boolean needsConnect = true;
					
				// Positions 0 to 4 only build a connection and leave needsConnect true for the
				// transport test below. Each service name is the prefix plus an mDNS-style service
				// type.
				switch(protocolSpinner.getSelectedItemPosition()) {
					case 0:
							serviceName = printerKeyPrefix + "._pdl-datastream._tcp.local.";
							String printerUriPdl = "pdl://" + address + ":" + port + queuePath;
							printerConnection = new RawConnection(serviceName, printerUriPdl);
							break;
					case 1:
							serviceName = printerKeyPrefix + "._printer._tcp.local.";
							String printerUriRaw = "lpd://" + address + ":" + port + queuePath;
							printerConnection = new LpdConnection(serviceName, printerUriRaw);
							break;
					case 2:
							serviceName = printerKeyPrefix + "._ipp._tcp.local.";
							String printerUriIpp = "ipp://" + address + ":" + port + queuePath;
							printerConnection = new IppConnection(serviceName, printerUriIpp, "PH4Android");
							break;
					case 3:
							serviceName = printerKeyPrefix + "._canon-bjnp1._tcp.local.";
							String printerUriBjnp = "bjnp://" + address + ":" + port + queuePath;
							printerConnection = new BjnpConnection(serviceName, printerUriBjnp);
							break;
					case 4:
							serviceName = printerKeyPrefix + "._wprt._tcp.local.";
							String printerUriWprt = "wprt://" + address + ":" + port + queuePath;
							printerConnection = new WrptConnection(serviceName, printerUriWprt);
							break;
					// Star printers are checked by ConnectionProbe instead of a transport, so
					// needsConnect is cleared. The result is posted directly: message 2 with a
					// prepared Printer whose capabilities carry the probe's firmware and serial
					// number, or message 0 with the probe error.
					case 5: {
							serviceName = "TCP:" + address + "_" + printerName;
							ConnectionProbe probe = new ConnectionProbe(ConnectionProbe.ConnectionType.TCP, address, getActivity());
							needsConnect = false;
							Message msg = new Message();
							if (probe.isConnected()) {
								printerConnection = new StarMicronicsConnection(serviceName, probe.getFirmware());
								Printer printerListItemForPrint = new Printer(6);
								printerListItemForPrint.title = printerName;
								printerListItemForPrint.model = "Star Micronics " + probe.getModelName();
								printerListItemForPrint.ids.add(serviceName);
								printerListItemForPrint.addTransport(printerConnection);
								printerListItemForPrint.owner = new Account();
								printerListItemForPrint.capabilities = new Hashtable<String, String>();
								printerListItemForPrint.capabilities.put("portName", probe.getFirmware());
								printerListItemForPrint.capabilities.put("portSettings", probe.getSerialNumber());
								msg.what = 2;
								msg.obj = printerListItemForPrint;
							} else {
								msg.what = 0;
								msg.obj = probe.getError();
							}
							handler.sendMessage(msg);
						} 
					}
						
				boolean firstTry = true;
				while (needsConnect) {
					
					TransportBase transport = printerConnection.createTransport();
					try {
						transport.openStream(true);
						transport.close();
						
						handler.sendEmptyMessage(1);
						
					} catch (Exception e) {
						
						// IPP queues are often under /printers, so retry once with that path
						if ( (firstTry == true) && (transport instanceof TransportIpp) ) {
							firstTry = false;
							String printerUriIpp = "ipp://" + address + ":" + port + "/printers" + queuePath;
							printerConnection = new IppConnection(serviceName, printerUriIpp, "PH4Android");
							// continue skips the needsConnect reset below, so the loop tests the
							// rebuilt connection.
							continue;
						}
						
						Message.obtain(handler, 0, e).sendToTarget();
					}
					
					needsConnect = false;
					
				}
				
			}

		}).start();
		
	}
	
	/**
	 * Receives every outcome from the worker thread, so dismissing dialogs, saving the counter and
	 * setting ActivityPrinter's statics all happen inside this handler.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			
			switch(msg.what) {
				case 0:
						activity.dismissDialogs();
						activity.showErrorWithDetail(R.string.error_transport, ((Exception) msg.obj).getMessage());
						break;
				case 1:
						activity.dismissDialogs();
						// The counter is saved only after a successful transport test, so the next
						// manual printer gets a new prefix.
						preferences.edit().putInt("printer_increment", printerIncrement).commit();
						
						Printer printerListItemForPrint = new Printer(6);
						printerListItemForPrint.title = printerNameField.getText().toString();
						printerListItemForPrint.ids.add(serviceName);
						printerListItemForPrint.addTransport(printerConnection);
						printerListItemForPrint.owner = new Account();
						// Publishes the printer and connection through static fields shared with
						// ActivityPrinter; case 3 reads them back.
						ActivityPrinter.selectedPrinter = printerListItemForPrint;
						ActivityPrinter.printerSettings = printerConnection;
						
						openDriverSelection();
						
						break;
				case 2:
					    ActivityPrinter.selectedPrinter = (Printer) msg.obj;
						ActivityPrinter.printerSettings = printerConnection;
						// Driver lookup reports asynchronously, and its groups are reposted as
						// message 3 so driver setup also runs through this handler.
						PrintHand.printServiceManager.loadDriverOptions(ActivityPrinter.selectedPrinter, new ListListener() {
							public void onStart() {
							}
							public void onResults(LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> groups) {
								Message msg = new Message();
								msg.what = 3;
								msg.obj = groups;
								handler.sendMessage(msg);
							}
						});
						
						break;
				case 3:
						LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> groups = (LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>>) msg.obj;
						// Installs the first driver in the group keyed by the current connection.
						// This needs groups to contain that connection with at least one driver.
						PrintHand.printServiceManager.setupDriver(ActivityPrinter.selectedPrinter,
								groups.get(ActivityPrinter.printerSettings).get(0),
								ActivityPrinter.printerSettings, true, new ProgressListener() {
									
									@Override
									public void onStart() {
									}
									
									@Override
									public void onProgress(int percent) {
									}
									
									@Override
									public void onFinished(PrintResult job) {
										// Finishing the host goes through runOnUiThread, so it
										// runs on the UI thread whichever thread calls onFinished.
										activity.runOnUiThread(new Runnable() {
											public void run() {
												activity.setResult(1);
												activity.finish();
											}
										});
									}
									
								});
						
						// Progress is dismissed as soon as driver setup starts, not when it
						// finishes.
						activity.dismissDialogs();

						break;
				 default:
	                 super.handleMessage(msg);
			 }
		
		}
		
	};
	
	public void openDriverSelection(){
		// Tablets show the driver browser as a dialog fragment. Other devices open
		// ActivityDriversBrowser for result with request code 1, which onActivityResult handles.
		boolean isDriverSelectionNeeded = DeviceUtils.isTablet(activity);
		
		if (isDriverSelectionNeeded){
            DriversBrowserFragment driversBrowser;
            driversBrowser = DriversBrowserFragment.newInstance(false, false, false);
            driversBrowser.show(getFragmentManager(), "dialog");
    
        }else{
       		// start activity with drivers list
            Intent intent = new Intent().setClass(activity, ActivityDriversBrowser.class);
            startActivityForResult(intent, 1);
        }
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}
	
}
