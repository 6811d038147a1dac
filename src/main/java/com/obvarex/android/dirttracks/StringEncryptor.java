/*
 * Encrypts a string under a key derived from a password. PBKDF2 with HMAC-SHA1 stretches the key
 * string over a fixed salt into 256 bits, AES encrypts the cleartext's bytes, and the result is
 * returned as uppercase hex.
 */
package com.obvarex.android.dirttracks;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringEncryptor {
    public static String encrypt(String key, String cleartext)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Both getBytes calls use the platform default charset, so the same inputs can give
        // different bytes on platforms with different defaults.
        byte[] res = aesEncrypt(deriveKey(key.toCharArray(), "SALT_PLACEHOLDER".getBytes()),
                cleartext.getBytes());
        return toHex(res);
    }

    private static byte[] deriveKey(char[] password, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Uses 1027 iterations and a 256-bit key length, so getEncoded returns 32 key bytes.
        PBEKeySpec keySpec = new PBEKeySpec(password, salt, 1027, 256);
        SecretKeyFactory keyFactory = SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA1");
        SecretKey key = keyFactory.generateSecret(keySpec);
        return key.getEncoded();
    }

    private static byte[] aesEncrypt(byte[] key, byte[] cleartext)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKey keySpec = new SecretKeySpec(key, "AES");
        // A bare "AES" lets the provider choose the mode and padding.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        return cipher.doFinal(cleartext);
    }

    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        // Each byte becomes exactly two characters, and a null array gives an empty string.
        StringBuffer buffer = new StringBuffer(2 * data.length);

        for (int i = 0; i < data.length; ++i) {
            appendHex(buffer, data[i]);
        }
        return buffer.toString();
    }

    private static void appendHex(StringBuffer buffer, byte data) {
        final String hex = "0123456789ABCDEF";
        // The & 0xF after the shift removes sign extension: byte 0xFF shifts to -1, masks to 15,
        // and gives "FF".
        buffer.append(hex.charAt((data >> 4) & 0xF)).append(hex.charAt(data & 0xF));
    }
}
