/*
 * Creates a new Bouncy Castle JCA provider, a fresh instance on each call.
 */
package com.pelbevia.client.crypto;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ProviderFactory {
    
    public static Provider createBouncyCastleProvider() {
        return new BouncyCastleProvider();
    }

}
