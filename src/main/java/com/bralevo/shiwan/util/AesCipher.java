/*
 * Encrypts strings to Base64 text and decrypts them back with AES in CBC mode without padding,
 * zero-filling the plaintext to whole blocks. Both methods read the shared static key, which also
 * serves as the IV, and return null after printing any failure.
 */
package com.bralevo.shiwan.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密
 */
public class AesCipher {

    /**
     * Must be set before either call. The same bytes form the IV, and AES/CBC needs a 16-byte IV,
     * so only a 16-byte key lets init succeed.
     */
    public static byte[] key = {};

    public static String decrypt(String decrptStr) {
        try {
            byte[] data = Base64Util.decode(decrptStr, 0);
            // 解密
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            byte[] original_byte = cipher.doFinal(data);
            // The zero bytes added by encrypt are not stripped, so they come back as trailing NUL
            // characters.
            return new String(original_byte, 0, original_byte.length);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static String encrypt(String encStr) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            int blockSize = cipher.getBlockSize();
            byte[] data = encStr.getBytes();
            int plaintextLength = data.length;
            // 补零到块大小的整数倍
            if (plaintextLength % blockSize != 0) {
                // Example with 16-byte blocks: 20 bytes gives 20 % 16 = 4, so 12 zero bytes are
                // added for 32. A 32-byte input stays as is.
                plaintextLength += blockSize - plaintextLength % blockSize;
            }

            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(data, 0, plaintext, 0, data.length);
            byte[] encrypted = cipher.doFinal(plaintext);
            return Base64Util.encode(encrypted, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
