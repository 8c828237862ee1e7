/*
 * Wakes threads waiting on this receiver when a broadcast with the "PRINTSERVICE_USB_PERMISSION"
 * action arrives. UsbSocket registers it, requests permission and waits on it until that broadcast
 * comes in.
 */
package com.torrofen.printservice.core.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class UsbPermissionReceiver extends BroadcastReceiver {
	
	final UsbSocket owner;
	
	UsbPermissionReceiver(UsbSocket owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if("PRINTSERVICE_USB_PERMISSION".equals(intent.getAction())) {
			// notifyAll needs this object's monitor, the same one UsbSocket waits on.
			synchronized(this) {
				notifyAll();
			}
		}
	}
}
