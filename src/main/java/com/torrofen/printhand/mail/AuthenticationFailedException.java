package com.torrofen.printhand.mail;

public class AuthenticationFailedException extends RuntimeException {

    public AuthenticationFailedException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
