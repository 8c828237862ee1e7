package com.torrofen.printhand.util;

import android.os.Handler;

/**
 * Stand-in for the offline licence check (a transaction id and an activation code issued by the
 * licence server, which can't be had here). It always refuses: the handler gets message 10, the
 * failed restore, with no detail.
 */
public class OLC {

	public void run(byte[] transactionId, String activationCode, Handler handler) {
		handler.sendEmptyMessage(10);
	}
}
