package com.torrofen.printservice.smb;

/**
 * An item that a server lists: its name and its type (the SmbClient TYPE_ values).
 **/
public interface SmbEntry {

    String getName();

    int getType();

}
