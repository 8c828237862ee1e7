package com.torrofen.printservice;

/**
 * A way to reach a printer, as the manager and the UI see it; core.connection.Connection
 * implements it.
 */
public interface ConnectionSpec {

	String getDisplayName();

	String getName();

	String getUri();

}
