package com.torrofen.printservice.smb;

import java.io.IOException;

/**
 * The server refused the credentials (logon failure, access denied).
 **/
public class SmbAuthException extends IOException {

    public SmbAuthException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
