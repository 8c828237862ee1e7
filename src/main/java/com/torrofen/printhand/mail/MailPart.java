package com.torrofen.printhand.mail;

import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimePart;

/**
 * A leaf part of a message. Its body is there once the folder has fetched it.
 */
public class MailPart extends AbstractMessagePart {

    private final Part part;
    private Body body;

    public MailPart(Part part) {
        this.part = part;
    }

    public Part getPart() {
        return part;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    @Override
    public Body getBody() {
        return body;
    }

    @Override
    public String getContentId() {
        try {
            String id = part instanceof MimePart ? ((MimePart) part).getContentID() : null;
            return id == null ? null : id.replaceAll("^\\s*<|>\\s*$", "");
        } catch (jakarta.mail.MessagingException e) {
            return null;
        }
    }

    @Override
    public String getContentType() {
        try {
            return part.getContentType();
        } catch (jakarta.mail.MessagingException e) {
            return null;
        }
    }

    /**
     * The disposition with its file name, from what the server told of the part's structure.
     */
    @Override
    public String getDisposition() {
        try {
            String disposition = part.getDisposition();
            String fileName = part.getFileName();
            if (disposition == null || fileName == null) {
                return disposition;
            }
            return disposition + "; filename=\"" + fileName.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        } catch (jakarta.mail.MessagingException e) {
            return null;
        }
    }

    @Override
    public String getMimeType() {
        try {
            return new ContentType(part.getContentType()).getBaseType().toLowerCase();
        } catch (Exception e) {
            return "application/octet-stream";
        }
    }

    @Override
    public int getSize() {
        try {
            return part.getSize();
        } catch (jakarta.mail.MessagingException e) {
            return -1;
        }
    }

}
