package com.torrofen.printservice;

import java.util.List;

/**
 * Steers a browsing discovery: log in, open an entry, go back, and the names along the path.
 */
public interface DiscoverListener2 {

	void enterPath(String name, String pass);

	void pushNode(DiscoverNotice node);

	void goBack();

	List<String> getPathNames();

}
