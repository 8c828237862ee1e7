/*
 * Holds integer resource ids for error message strings, grouped in the nested ErrorStrings class.
 */
package com.torrofen.errors;

public final class ErrorResources {
	
	public static final class ErrorStrings {

		public static final int error_archive_end = 0x7f080119;

		public static final int error_cant_make_directory = 0x7f080120;

		public static final int error_data_transfer = 0x7f080125;

		public static final int error_server_unavailable = 0x7f08014d;

	}
	
}
