package com.torrofen.printservice.smb;

import jcifs.smb.NtlmPasswordAuthentication;

/**
 * Domain, user name and password for an SMB session (jcifs's NTLM authentication carries them).
 **/
public class SmbCredentials {

    public static final SmbCredentials ANONYMOUS = new SmbCredentials(NtlmPasswordAuthentication.ANONYMOUS);
    public static final SmbCredentials GUEST = new SmbCredentials("?", "GUEST", "");

    final NtlmPasswordAuthentication auth;

    /** jcifs logs in anonymously only with its own ANONYMOUS: no user name and no password mean that. */
    private SmbCredentials(final NtlmPasswordAuthentication auth) {
        this.auth = auth.getUsername().isEmpty() && auth.getPassword().isEmpty() ? NtlmPasswordAuthentication.ANONYMOUS : auth;
    }

    public SmbCredentials(final String domain, final String username, final String password) {
        this(new NtlmPasswordAuthentication(domain, username, password));
    }

    /** From URL user info, "domain;user:password" with %XX escapes. */
    public SmbCredentials(final String userInfo) {
        this(new NtlmPasswordAuthentication(userInfo));
    }

    public String getDomain() {
        return this.auth.getDomain();
    }

    public String getUsername() {
        return this.auth.getUsername();
    }

    public String getPassword() {
        return this.auth.getPassword();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof SmbCredentials && this.auth.equals(((SmbCredentials) other).auth);
    }

    @Override
    public int hashCode() {
        return this.auth.hashCode();
    }

}
