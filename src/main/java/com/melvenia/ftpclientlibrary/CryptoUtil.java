/*
 * Turns strings into AES ciphertext stored as lowercase hex and back, derives AES keys from a
 * password with PBKDF2, makes random salt bytes and hex-encodes message digests. encryptString
 * converts the text to UTF-8, encrypts it with a cipher from the "BC" provider and hex-encodes the
 * result; decryptString reverses each step, so both need the same key. Empty input maps to an
 * empty string in both directions without touching the cipher.
 */
package com.melvenia.ftpclientlibrary;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

    /**
     * Bad hex and decryption failures both surface as GeneralSecurityException; a missing UTF-8
     * charset is wrapped into the same type.
     */
    static String decryptString(SecretKey key, String inputString) throws GeneralSecurityException
    {
        String result = "";
        if (inputString.length() > 0)
        {
            try
            {
                result = new String(decryptBytes(key, fromHex(inputString)), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new GeneralSecurityException(e);
            }
        }

        return result;
    }

    /**
     * Emits two uppercase digits per byte with the separator between bytes. For example, {0x0A,
     * 0xFF} with ":" becomes "0a" and "ff", joined as "0a:ff" and uppercased to "0A:FF".
     */
    public static String toHexWithSeparator(byte[] data, String separator)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < data.length; i++)
        {
            int value = data[i] & 0xff;
            if (i > 0)
            {
                result.append(separator);
            }
            if (value < 0x10)
            {
                result.append("0");
                result.append(Integer.toHexString(value));
            }
            else
            {
                result.append(Integer.toHexString(value));
            }
        }
        return result.toString().toUpperCase(Locale.US);
    }

    /**
     * Returns null instead of throwing when the named algorithm is unavailable.
     */
    public static byte[] digest2(byte[] data, String algorithm)
    {
        byte[] result = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            result = md.digest(data);
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        return result;
    }

    private static byte[] decryptBytes(SecretKey key, byte[] inputBytes) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        Cipher aesCipher = getCipher();
        aesCipher.init(Cipher.DECRYPT_MODE, key);
        return aesCipher.doFinal(inputBytes);
    }

    static String encryptString(SecretKey key, String inputString) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // The output is lowercase hex from toHex, unlike the uppercase form of toHexWithSeparator.
        return (inputString.length() == 0) ? "" : toHex(encryptBytes(key, FileUtils.toUtf8Bytes(inputString)));
    }

    static String digestToHex(byte[] data, String algorithm, String separator)
    {
        byte[] digest = digest2(data, algorithm);
        // A null digest from an unknown algorithm is passed on as null.
        return (digest == null) ? null : toHexWithSeparator(digest, separator);
    }

    /**
     * Returns null if the PBKDF2 factory is unavailable or the key spec is rejected. The derived
     * bytes are rewrapped as an AES key.
     */
    static SecretKey deriveKey(String password, byte[] salt, int iterations)
    {
        SecretKey result = null;
        SecretKeyFactory factory;
        try
        {
            factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        }
        catch (NoSuchAlgorithmException e)
        {
            return result;
        }
        // Requests a 256-bit key from the password, salt and iteration count, as an AES key.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        try
        {
            result = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        }
        catch (InvalidKeySpecException e)
        {
        }
        return result;
    }

    static byte[] randomBytes()
    {
        // Returns 32 fresh bytes from SecureRandom on each call.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[32];
        random.nextBytes(salt);
        return salt;
    }

    static String toHex(byte[] data)
    {
        String string = "";
        for (final byte datum : data)
        {
            // Masking with 0xff turns negative bytes into 0 to 255 before formatting, and values
            // below 0x10 get a leading zero. For example, {0x05} becomes "05".
            int value = datum & 0xff;
            if (value < 0x10)
            {
                string += "0" + Integer.toHexString(value);
            }
            else
            {
                string += Integer.toHexString(value);
            }
        }
        return string;
    }

    static byte[] fromHex(String hexString) throws GeneralSecurityException
    {
        // Length divided by 2 rounds down, so an odd-length string loses its last character. For
        // example, "0aF" gives the single byte 0x0A.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            try
            {
                final int value = Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
                bytes[i] = (byte) value;
            }
            catch (NumberFormatException e)
            {
                throw new GeneralSecurityException(e);
            }
        }
        return bytes;
    }

    private static Cipher getCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        // Throws NoSuchProviderException if no provider named "BC" is installed.
        return Cipher.getInstance("AES", "BC");
    }

    static SecretKey defaultKey()
    {
        return new SecretKeySpec(new byte[]
        {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
        }, "AES");
    }

    private static byte[] encryptBytes(SecretKey key, byte[] inputBytes) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        Cipher aesCipher = getCipher();
        aesCipher.init(Cipher.ENCRYPT_MODE, key);
        return aesCipher.doFinal(inputBytes);
    }

}
