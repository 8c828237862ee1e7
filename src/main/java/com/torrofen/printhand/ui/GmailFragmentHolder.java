package com.torrofen.printhand.ui;

/**
 * The Gmail threads fragment last created, kept while its screen lives.
 */
public class GmailFragmentHolder {

	public static GmailThreadsFragment fragment;
}
