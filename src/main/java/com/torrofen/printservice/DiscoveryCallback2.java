package com.torrofen.printservice;

import java.util.List;

/**
 * A browsing discovery (SMB shares): besides printers it lists the entries it can open, and asks
 * for credentials (onCancel) when the server refuses anonymous access.
 */
public interface DiscoveryCallback2 extends PrinterCallback {

	void onNotices(List<DiscoverNotice> notices);

	void onCancel();

}
