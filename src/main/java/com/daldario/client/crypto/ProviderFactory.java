package com.daldario.client.crypto;

import java.security.Provider;

/**
 * 加密provider工厂
 *
 */
public class ProviderFactory {

    /**
     * 不使用BouncyCastle，始终抛出异常
     *
     * @return BouncyCastle Provider
     * @throws RuntimeException 始终抛出
     */
    public static Provider createBouncyCastleProvider() {
        // This always throws, so GlobalBouncyCastleProvider disables Bouncy Castle and the
        // platform's own providers are used.
        throw new RuntimeException("not use bouncycastle");
    }


}
