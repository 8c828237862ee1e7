package com.torrofen.printhand.mail;

/**
 * One part of a message: its headers and, once fetched, its body.
 */
public interface Entity {

    public Body getBody();

    public String getContentId();

    public String getContentType();

    public String getDisposition();

    public String getMimeType();

    public int getSize();

}
