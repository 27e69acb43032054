/*
 * Round-trips SM4 and AES over three mode and padding cases and checks the cipher text length each
 * padding yields. It then checks that a wrong key, a short key and a missing provider each raise
 * CryptoException. Bouncy Castle is added before the tests and removed after them; the failure
 * test also takes it away for a moment and puts it back.
 */
package com.daldario.client.crypto;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * SM4 and AES through SM4 and SymmetricCrypto. ProviderFactory refuses Bouncy Castle, so SM4 comes
 * from a provider registered with the platform, as a deployment would register it.
 */
class SymmetricCryptoTest {
    /**
     * Sixteen bytes each: a 128-bit key, and an IV the size of one 16-byte block for both ciphers.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
    /** Twelve bytes: not a whole block, so padding shows in the cipher text's length. */
    private static final byte[] TEXT = "hello, world".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void registerProvider() {
        Security.addProvider(new BouncyCastleProvider());
    }

    @AfterAll
    static void removeProvider() {
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
    }

    @Test
    void sm4AndAesRoundTripWithAndWithoutPadding() {
        // Each case gives the mode, the padding and the expected cipher text length: PKCS5 and
        // zero padding fill the 12 bytes out to 16, while CFB without padding keeps 12.
        String[][] cases = {{"CBC", "PKCS5Padding", "16"}, {"ECB", "ZeroPadding", "16"}, {"CFB", "NoPadding", "12"}};
        for (String[] c : cases) {
            // ECB takes no IV, so SM4 gets null and AES is built from a generated key instead.
            byte[] iv = "ECB".equals(c[0]) ? null : IV;
            SM4 sm4 = new SM4(c[0], c[1], KEY, iv);
            byte[] sm4Text = sm4.encrypt(TEXT);
            assertEquals(Integer.parseInt(c[2]), sm4Text.length, c[1]);
            assertArrayEquals(TEXT, sm4.decrypt(sm4Text), c[1]);

            String algorithm = "AES/" + c[0] + "/" + c[1];
            SymmetricCrypto aes = "ECB".equals(c[0])
                    ? new SymmetricCrypto(algorithm, SymmetricUtil.generateKey(algorithm, KEY))
                    : new SymmetricCrypto(algorithm, KEY, IV);
            byte[] aesText = aes.encrypt(TEXT);
            assertEquals(Integer.parseInt(c[2]), aesText.length, algorithm);
            assertArrayEquals(TEXT, aes.decrypt(aesText), algorithm);
        }
    }

    @Test
    void wrongKeyOrMissingProviderFails() {
        byte[] sm4Text = new SM4("CBC", "PKCS5Padding", KEY, IV).encrypt(TEXT);
        byte[] otherKey = "0123456789abcdeg".getBytes(StandardCharsets.UTF_8);
        assertThrows(CryptoException.class, () -> new SM4("CBC", "PKCS5Padding", otherKey, IV).decrypt(sm4Text));
        // Fifteen bytes is not a valid AES key length.
        byte[] shortKey = Arrays.copyOf(KEY, 15);
        assertThrows(CryptoException.class, () -> new SymmetricCrypto("AES/CBC/PKCS5Padding", shortKey, IV).encrypt(TEXT));

        removeProvider();
        try {
            assertThrows(CryptoException.class, () -> new SM4("CBC", "PKCS5Padding", KEY, IV));
        } finally {
            // Re-registers the provider even when the assertion fails, so the other test and the
            // AfterAll removal still find it.
            registerProvider();
        }
    }
}
