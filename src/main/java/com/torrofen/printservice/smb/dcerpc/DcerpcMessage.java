package com.torrofen.printservice.smb.dcerpc;

import com.torrofen.printservice.smb.dcerpc.ndr.NdrBuffer;
import com.torrofen.printservice.smb.dcerpc.ndr.NdrException;

/**
 * One DCE/RPC call: the operation number, the [in] arguments and the [out] results as NDR.
 * fragLength is set to the length of the reply's stub data before decodeOut reads it.
 **/
public abstract class DcerpcMessage {

    public int alignment;
    public int ver_major;
    public int fragLength;

    public abstract int getOpNum();

    public abstract void encodeIn(NdrBuffer dst);

    public abstract void decodeOut(NdrBuffer src) throws NdrException;

}
