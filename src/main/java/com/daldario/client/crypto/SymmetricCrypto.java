/*
 * Wraps a general symmetric cipher. It takes a full transformation string such as
 * AES/CFB/NoPadding and a SecretKey, plus optional algorithm parameters and a SecureRandom. Every
 * public constructor chains into the package-private one, which swaps ZeroPadding for NoPadding,
 * creates the Cipher through SymmetricUtil, and stores the key, parameters and random. Encrypt and
 * decrypt hold the lock, call init to set the direction with whichever of params and random are
 * present, then run a single doFinal, adding or removing zero padding around it when needed.
 */
package com.daldario.client.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * 对称加密算法<br>
 * 此类实现了Encryptor和Decryptor，调用{@link #encrypt(byte[])}获得加密后的密文、调用{@link #decrypt(byte[])}解密为原文<br>
 *
 */
public class SymmetricCrypto implements Decryptor, Encryptor {
    private SecretKey secretKey;
    /**
     * 加解密时加锁，避免多个线程同时使用cipher
     */
    private final Lock lock = new ReentrantLock();
    /**
     * 算法
     */
    private final Cipher cipher;
    /**
     * {@link AlgorithmParameterSpec}
     */
    private final AlgorithmParameterSpec params;
    /**
     * Optional randomness passed to Cipher.init; when it is null, the overloads without it are
     * used and the provider's default source applies.
     */
    private final SecureRandom random;
    /**
     * 是否没填充加密 默认否
     */
    private boolean isZeroPadding = false;

    /**
     * 构造
     * <p><pre>
     * 在无偏移向量的情况下，创建一个对称加密算法。
     * </pre>
     *
     * @param algorithm 算法
     * @param secretKey 密钥，密钥长度取决于算法多样性
     * @throws CryptoException 包装NoSuchPaddingException和NoSuchAlgorithmException
     */
    public SymmetricCrypto(String algorithm, SecretKey secretKey) throws CryptoException {
        this(algorithm, secretKey, null, null);
    }

    /**
     * 构造
     *
     * @param algorithm     算法
     * @param secretKeyData 密钥
     * @param iv            偏移向量
     * @throws CryptoException 包装NoSuchPaddingException和NoSuchAlgorithmException
     */
    public SymmetricCrypto(String algorithm, byte[] secretKeyData, byte[] iv) throws CryptoException {
        // The IV must not be null here, because IvParameterSpec rejects a null array before any
        // cipher is created.
        this(algorithm, SymmetricUtil.generateKey(algorithm, secretKeyData), new IvParameterSpec(iv), null);
    }

    /**
     * 构造
     *
     * @param algorithm 算法
     * @param secretKey 密钥，密钥长度取决于算法多样性
     * @param iv        偏移向量
     * @throws CryptoException 包装NoSuchPaddingException和NoSuchAlgorithmException
     */
    public SymmetricCrypto(String algorithm, SecretKey secretKey, byte[] iv) throws CryptoException {
        this(algorithm, secretKey, new IvParameterSpec(iv), null);
    }

    /**
     * 构造
     *
     * @param algorithm 加密算法
     * @param secretKey 密钥
     * @param params    {@link AlgorithmParameterSpec}
     * @throws CryptoException 包装NoSuchPaddingException和NoSuchAlgorithmException
     */
    public SymmetricCrypto(String algorithm, SecretKey secretKey, AlgorithmParameterSpec params) throws CryptoException {
        this(algorithm, secretKey, params, null);
    }

    /**
     * 构造，包内可见<br>
     * 算法中含ZeroPadding时，改用NoPadding创建{@link Cipher}，并由本类自行补零和去零
     *
     * @param algorithm 算法，例如SM4的算法为 SM4/CBC/PKCS5Padding
     * @param secretKey 密钥，密钥长度取决于算法多样性
     * @param params    {@link AlgorithmParameterSpec}
     * @param random    {@link SecureRandom}
     * @throws CryptoException 包装NoSuchPaddingException和NoSuchAlgorithmException
     */
    SymmetricCrypto(String algorithm, SecretKey secretKey, AlgorithmParameterSpec params, SecureRandom random) throws CryptoException {
        // This is a substring test, so any string containing ZeroPadding is changed; for example,
        // SM4/CBC/ZeroPadding becomes SM4/CBC/NoPadding, and this class does the padding itself.
        if (algorithm.indexOf(Padding.ZeroPadding.name()) != -1) {
            this.isZeroPadding = true;
            algorithm = algorithm.replace(Padding.ZeroPadding.name(), Padding.NoPadding.name());
        }
        this.cipher = SymmetricUtil.createCipher(algorithm);
        this.secretKey = secretKey;
        this.params = params;
        this.random = random;
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoException {
        lock.lock();
        try {
            // init runs under the lock so that no other thread can switch the cipher's direction
            // between init and doFinal.
            init(Cipher.ENCRYPT_MODE);
            return cipher.doFinal(paddingDataWithZero(data));
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new CryptoException(e);
        } finally {
            lock.unlock();
        }
    }

    private byte[] paddingDataWithZero(byte[] data) {
        if (isZeroPadding) return SymmetricUtil.paddingDataWithZero(data, this.cipher);
        return data;
    }

    private byte[] removePadding(byte[] bytes) {
        if (isZeroPadding) return SymmetricUtil.removePadding(bytes, this.cipher);
        return bytes;
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoException {
        lock.lock();
        try {
            init(Cipher.DECRYPT_MODE);
            byte[] decrypt = cipher.doFinal(data);
            return removePadding(decrypt);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new CryptoException(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获得{@link Cipher}
     *
     * @return {@link Cipher}
     */
    public Cipher getCipher() {
        // Returns the same Cipher the instance uses internally; calls made directly on it do not
        // take this object's lock.
        return this.cipher;
    }

    /**
     * 初始化{@link Cipher}为加密或解密模式
     *
     * @param mode {@link Cipher#ENCRYPT_MODE} 或 {@link Cipher#DECRYPT_MODE}
     * @throws CryptoException {@link InvalidKeyException}包装
     */
    public void init(int mode) throws CryptoException {
        // The four branches pick the Cipher.init overload that matches which of params and random
        // are non-null, so no null is ever passed for either.
        try {
            if (null != params) {
                if (null != random) {
                    cipher.init(mode, this.secretKey, params, random);
                } else {
                    cipher.init(mode, this.secretKey, params);
                }
            } else if (null != random) {
                cipher.init(mode, this.secretKey, random);
            } else {
                cipher.init(mode, this.secretKey);
            }
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * 加解密示例
     *
     * @param args
     */
    public static void main(String[] args) throws CryptoException {
        // Demo with AES in CFB mode and no padding; the second key is built by SymmetricUtil from
        // the first key's encoded bytes.
        String algorithm = SymmetricUtil.getAlgorithm(SymmetricAlgorithm.AES, SymmetricMode.CFB, Padding.NoPadding);
        SecretKey secretKey = SymmetricUtil.generateKey(algorithm);
        SecretKey secretKey1 = SymmetricUtil.generateKey(SymmetricAlgorithm.AES.getValue(), secretKey.getEncoded());


        // 16 bytes matches the AES block size, which the CFB IV must have.
        byte[] iv = new byte[16];

        SymmetricCrypto symmetricCrypto = new SymmetricCrypto(algorithm, secretKey1, iv);

        byte[] encrypt = symmetricCrypto.encrypt("hello".getBytes(StandardCharsets.UTF_8));

        System.out.println(new String(symmetricCrypto.decrypt(encrypt), StandardCharsets.UTF_8));

    }
}
