package com.daldario.client.crypto;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加密工具：拼接算法名、生成密钥、创建{@link Cipher}，以及ZeroPadding的补零和去零
 *
 */
public class SymmetricUtil {

    /**
     * 拼接算法名，例如 AES/CFB/NoPadding
     *
     * @param algorithm 算法 {@link SymmetricAlgorithm}
     * @param mode      算法模式 {@link SymmetricMode}
     * @param padding   填充模式 {@link Padding}
     * @return 算法名
     */
    public static String getAlgorithm(SymmetricAlgorithm algorithm, SymmetricMode mode, Padding padding) {
        // Mode and padding go in by their enum constant names, so those names must match the JCA
        // spellings. For example, AES, CFB and NoPadding give AES/CFB/NoPadding.
        return algorithm.getValue() + SM4.DELIMITER + mode.name() + SM4.DELIMITER + padding.name();
    }

    /**
     * 生成随机密钥，长度为算法的默认长度
     *
     * @param algorithm 算法，可带模式和填充，例如 AES/CFB/NoPadding
     * @return 密钥
     * @throws CryptoException 包装 {@link GeneralSecurityException}
     */
    public static SecretKey generateKey(String algorithm) throws CryptoException {
        try {
            // KeyGenerator takes a bare algorithm name and not a transformation, so mode and
            // padding are stripped first.
            return KeyGenerator.getInstance(getMainAlgorithm(algorithm)).generateKey();
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * 由密钥字节码生成密钥
     *
     * @param algorithm 算法，可带模式和填充，例如 AES/CFB/NoPadding
     * @param key       密钥字节码
     * @return 密钥
     */
    public static SecretKey generateKey(String algorithm, byte[] key) {
        // SecretKeySpec also wants the bare name. The key length is not checked here.
        return new SecretKeySpec(key, getMainAlgorithm(algorithm));
    }

    /**
     * 创建 {@link Cipher}，与 {@link SM4} 一样优先使用Bouncy Castle，否则使用平台的provider
     *
     * @param algorithm 算法，例如 AES/CBC/PKCS5Padding
     * @return {@link Cipher}
     * @throws CryptoException 包装 {@link GeneralSecurityException}
     */
    public static Cipher createCipher(String algorithm) throws CryptoException {
        Provider provider = GlobalBouncyCastleProvider.INSTANCE.getProvider();
        try {
            // Without Bouncy Castle the platform providers are used.
            return null == provider ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * 补零到块大小的整数倍，已是整数倍时原样返回
     *
     * @param data   数据
     * @param cipher 以NoPadding创建的 {@link Cipher}
     * @return 补零后的数据
     */
    public static byte[] paddingDataWithZero(byte[] data, Cipher cipher) {
        int blockSize = cipher.getBlockSize();
        // A block size of 0 means the cipher works on a stream and needs no padding. For example,
        // 20 bytes with 16-byte blocks leave remain 4.
        int remain = blockSize > 0 ? data.length % blockSize : 0;
        if (remain == 0) {
            return data;
        }
        // copyOf fills the new bytes with zeros. In the example, 20 + 16 - 4 = 32 bytes, of which
        // the last 12 are zero.
        return Arrays.copyOf(data, data.length + blockSize - remain);
    }

    /**
     * 去掉解密结果末尾的零；长度不是块大小整数倍时原样返回
     *
     * @param data   解密结果
     * @param cipher 以NoPadding创建的 {@link Cipher}
     * @return 去零后的数据
     */
    public static byte[] removePadding(byte[] data, Cipher cipher) {
        int blockSize = cipher.getBlockSize();
        if (blockSize <= 0 || data.length % blockSize != 0) {
            return data;
        }
        int end = data.length;
        // Every trailing zero byte goes, so data that itself ended in zeros comes back shorter,
        // and an all-zero input comes back empty.
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(data, end);
    }

    /**
     * The JCA algorithm name, the part before the first "/": AES for AES/CFB/NoPadding.
     */
    private static String getMainAlgorithm(String algorithm) {
        // A name without the delimiter is already the bare algorithm and is returned whole.
        int index = algorithm.indexOf(SM4.DELIMITER);
        return index == -1 ? algorithm : algorithm.substring(0, index);
    }
}
