/*
 * Encrypts and decrypts with the SM4 block cipher through one JCA Cipher, built once from a mode
 * name, a padding name, raw key bytes and an optional IV. The constructor stores the key and IV
 * spec, builds the transformation string, and looks up the cipher, using the global provider when
 * there is one. Each encrypt or decrypt call takes the lock, re-initializes the shared cipher for
 * that direction, and finishes with a single doFinal. ZeroPadding is handled outside the cipher:
 * the cipher is created with NoPadding, and SymmetricUtil pads the data before encryption and
 * strips it after decryption.
 */
package com.daldario.client.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SM4国密算法
 *
 */
public class SM4 implements Decryptor, Encryptor {
    /**
     * 算法名
     */
    public final static String ALGORITHM_NAME = "SM4";
    /**
     * 通用分隔符，常用于算法/模式/填充方式中
     */
    public final static String DELIMITER = "/";
    /**
     * 是否没填充加密 默认否
     */
    private boolean isZeroPadding = false;
    /**
     * Padding name as given; createCipher uses it in the transformation unless it is ZeroPadding.
     */
    private String padding;
    private String mode;
    /**
     * 算法
     */
    private final Cipher cipher;
    /**
     * ECB模式不需要此值
     */
    private AlgorithmParameterSpec params;
    private SecretKey key;
    /**
     * 加解密时加锁，避免多个线程同时使用cipher
     */
    private final Lock lock = new ReentrantLock();

    /**
     * 加解密算法,ECB模式下iv不需要，16字节密钥
     *
     * @param mode    算法模式 {@link SymmetricMode}
     * @param padding 填充模式 {@link Padding}
     * @param key     密钥
     * @throws CryptoException 包装 {@link GeneralSecurityException}
     */
    public SM4(String mode, String padding, byte[] key) throws CryptoException {
        this(mode, padding, key, null);
    }

    /**
     * 加解密算法
     *
     * @param mode    算法模式 {@link SymmetricMode}
     * @param padding 填充模式 {@link Padding}
     * @param key     密钥
     * @param iv      偏移向量,为空时不使用偏移向量
     * @throws CryptoException 包装 {@link GeneralSecurityException}
     */
    public SM4(String mode, String padding, byte[] key, byte[] iv) throws CryptoException {
        // A null or empty key makes SecretKeySpec throw IllegalArgumentException here; other key
        // lengths are checked only when the cipher is initialized in encrypt or decrypt.
        this.key = toSecretKey(key);
        this.params = toIvParameterSpec(iv);
        // The name must match exactly, case included, for this class to take over zero padding.
        if (Padding.ZeroPadding.name().equals(padding))
            this.isZeroPadding = true;
        this.padding = padding;
        this.mode = mode;
        // Must come last: createCipher reads mode, padding and isZeroPadding, so setting them
        // afterwards would build the wrong transformation.
        this.cipher = createCipher();
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoException {
        lock.lock();
        try {
            // Re-initializing on every call resets the cipher state and IV, so one instance can
            // switch between encrypting and decrypting.
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, this.params);
            return this.cipher.doFinal(paddingDataWithZero(data));
        } catch (Exception e) {
            // Any failure, including a bad key, IV or block length, is wrapped in the unchecked
            // CryptoException, which also logs it.
            throw new CryptoException(e);
        } finally {
            lock.unlock();
        }
    }

    private byte[] paddingDataWithZero(byte[] data) {
        if (isZeroPadding) return SymmetricUtil.paddingDataWithZero(data, this.cipher);
        return data;
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoException {
        lock.lock();
        try {
            this.cipher.init(Cipher.DECRYPT_MODE, this.key, this.params);
            byte[] bytes = this.cipher.doFinal(data);
            // Zero bytes can only be stripped after doFinal because the cipher itself was created
            // with NoPadding.
            return removePadding(bytes);
        } catch (Exception e) {
            throw new CryptoException(e);
        } finally {
            lock.unlock();
        }
    }

    private byte[] removePadding(byte[] bytes) {
        if (isZeroPadding) return SymmetricUtil.removePadding(bytes, this.cipher);
        return bytes;
    }

    /**
     * 生成SecretKey密钥对象
     *
     * @param key 密钥
     * @return 密钥SecretKey
     */
    private static SecretKey toSecretKey(byte[] key) {
        return new SecretKeySpec(key, ALGORITHM_NAME);
    }

    /**
     * 创建{@link IvParameterSpec}
     *
     * @param iv 偏移向量
     * @return {@link IvParameterSpec}
     */
    private static IvParameterSpec toIvParameterSpec(byte[] iv) {
        if (null == iv) {
            return null;
        }
        return new IvParameterSpec(iv);
    }

    /**
     * 创建 {@link Cipher}
     *
     * @return {@link Cipher}
     * @throws CryptoException 包装 {@link GeneralSecurityException}
     */
    private Cipher createCipher() throws CryptoException {
        // Example: mode CBC with padding PKCS5Padding gives SM4/CBC/PKCS5Padding; with ZeroPadding
        // it gives SM4/CBC/NoPadding.
        StringBuilder algorithm = new StringBuilder(ALGORITHM_NAME);
        algorithm.append(DELIMITER).append(mode);
        if (isZeroPadding)
            algorithm.append(DELIMITER).append(Padding.NoPadding.name());
        else
            algorithm.append(DELIMITER).append(padding);

        Provider provider = GlobalBouncyCastleProvider.INSTANCE.getProvider();
        Cipher cipher = null;
        try {
            // With no provider, the JCA picks the first installed provider that supports the
            // transformation; an unknown algorithm, mode or padding becomes a CryptoException.
            cipher = null == provider ? Cipher.getInstance(algorithm.toString()) : Cipher.getInstance(algorithm.toString(), provider);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
        return cipher;
    }

    /**
     * 生成16字节(128位)的随机密钥
     *
     * @param seed 生成密钥的种子，为空时使用默认随机源
     * @return 密钥字节码
     */
    public static byte[] generateKey(byte[] seed) {
        SecureRandom random = null == seed ? new SecureRandom() : new SecureRandom(seed);
        // 16 bytes is both the SM4 key size and its block size, so main also uses this method to
        // make an IV.
        byte[] key = new byte[16];
        random.nextBytes(key);
        return key;
    }

    /**
     * Round-trip demo: the second instance gets the same key and IV, so it can decrypt what the
     * first one produced.
     */
    public static void main(String[] args) {
        byte[] key = generateKey(null);
        byte[] iv = generateKey(null);
        try {
            SM4 sm4 = new SM4(SymmetricMode.OFB.name(), Padding.PKCS5Padding.name(), key, iv);
            byte[] encrypt = sm4.encrypt("99999".getBytes(StandardCharsets.UTF_8));
            System.out.println(encrypt);
            sm4 = new SM4(SymmetricMode.OFB.name(), Padding.PKCS5Padding.name(), key, iv);
            byte[] decrypt = sm4.decrypt(encrypt);
            System.out.println(new String(decrypt, StandardCharsets.UTF_8));
        } catch (CryptoException e) {
            e.printStackTrace();
        }
    }
}
