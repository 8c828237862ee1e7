/*
 * Minimal contract for a message body: hand out its content as a stream, or fail with
 * MessagingException.
 */
package com.torrofen.printhand.mail;

import java.io.InputStream;

public interface Body {

    public InputStream getInputStream() throws MessagingException;

}
