/*
 * Encrypts a UTF-8 string with AES in CBC mode under a fresh random IV and returns hex text; toHex
 * does the hex encoding for both parts.
 */
package net.torleza.sdk;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Chiper {
    // Returns the random IV in hex followed by the ciphertext in hex.
    public static String encrypt(String str, String key) throws
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        byte[] textBytes = str.getBytes(StandardCharsets.UTF_8);
        byte[] ivBytes = new byte[16];

        // A new 16-byte IV per call, the AES block size, makes equal plaintexts encrypt
        // differently.
        new SecureRandom().nextBytes(ivBytes);

        // The key's UTF-8 bytes are the raw AES key, so they must be 16, 24 or 32 bytes or init
        // throws InvalidKeyException.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

        // The IV always fills the first 32 hex characters.
        return toHex(ivBytes) + toHex(cipher.doFinal(textBytes));
    }

    public static String toHex(byte[] bytes) {
        StringBuilder buff = new StringBuilder();

        for (byte b : bytes) {
            // Adding 0x100 forces three digits, then the leading 1 is dropped: byte 5 gives "105",
            // then "05"; byte -1 gives "1ff", then "ff".
            buff.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }

        return buff.toString();
    }
}
