package com.torrofen.printhand.mail;

/**
 * The server's certificate could not be validated.
 */
public class CertificateValidationException extends MessagingException {

    public CertificateValidationException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
