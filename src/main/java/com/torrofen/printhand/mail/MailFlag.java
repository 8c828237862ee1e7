package com.torrofen.printhand.mail;

public enum MailFlag {
    SEEN,
    FLAGGED
}
