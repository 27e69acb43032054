/*
 * Shares one Provider through an enum singleton built via ProviderFactory; a static switch makes
 * getProvider return it or null.
 */
package com.pelbevia.client.crypto;

import java.security.Provider;

public enum GlobalBouncyCastleProvider {
    INSTANCE;
    private Provider provider;
    private static boolean useBouncyCastle = true;

    GlobalBouncyCastleProvider(){
        // If Bouncy Castle is missing from the classpath, this error is swallowed and provider
        // stays null.
        try {
            this.provider = ProviderFactory.createBouncyCastleProvider();
        } catch (NoClassDefFoundError ignored) {
        }
    }

    public Provider getProvider() {
        return useBouncyCastle ? this.provider : null;
    }

    public static void setUseBouncyCastle(boolean isUseBouncyCastle) {
        useBouncyCastle = isUseBouncyCastle;
    }

}
