package com.torrofen.printservice.smb.dcerpc.ndr;

public class NdrException extends Exception {

    public NdrException(final String message) {
        super(message);
    }

}
