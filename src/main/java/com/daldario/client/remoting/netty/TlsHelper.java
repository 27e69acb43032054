package com.daldario.client.remoting.netty;

/**
 * TLS helpers.
 */
public class TlsHelper {

    /**
     * The certificate password as the configuration gives it: no encryption scheme for it is
     * defined, so it is used as it is.
     */
    public static String decryptPassword(String password) {
        // Returned unchanged, so callers get back exactly the configured string, null included.
        return password;
    }
}
