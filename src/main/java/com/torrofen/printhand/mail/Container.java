package com.torrofen.printhand.mail;

/**
 * What holds the parts of a message.
 */
public interface Container {
}
