/*
 * Enum singleton that tries once, when the enum is initialized, to get a security provider from
 * ProviderFactory, and hands it out through getProvider, which also registers it with
 * java.security.Security before returning it.
 */
package com.daldario.client.crypto;

import java.security.Provider;
import java.security.Security;

/**
 * Bouncy Castle库加载器，全局单例在需要使用此库的时候调用 {@link #getProvider()}返回库对象<br>
 *
 */
public enum GlobalBouncyCastleProvider {
    /**
     * 单例对象
     */
    INSTANCE;
    private Provider provider;
    private static boolean useBouncyCastle = true;

    private GlobalBouncyCastleProvider() {
        try {
            this.provider = ProviderFactory.createBouncyCastleProvider();
        } catch (RuntimeException e) {
            // A failed creation turns the shared flag off, so getProvider returns null and callers
            // fall back to the default JCA providers.
            setUseBouncyCastle(false);
        }
    }

    /**
     * 获得 Bouncy Castle库
     *
     * @return the provider
     */
    public Provider getProvider() {
        if (useBouncyCastle && provider != null) {
            Security.addProvider(provider);
            return provider;
        }
        return null;
    }

    public static void setUseBouncyCastle(boolean isUseBouncyCastle) {
        useBouncyCastle = isUseBouncyCastle;
    }
}
