/*
 * Connection security modes: none, or STARTTLS or SSL/TLS, each either optional or required.
 */
package com.torrofen.printhand.mail;

public enum ConnectionSecurity {
    NONE,
    STARTTLS_OPTIONAL,
    STARTTLS_REQUIRED,
    SSL_TLS_OPTIONAL,
    SSL_TLS_REQUIRED
}
