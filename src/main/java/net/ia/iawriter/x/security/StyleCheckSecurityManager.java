/*
 * Encrypts and decrypts strings with a fixed built-in key, packing a fresh random IV into each
 * Base64 result. encrypt writes a 4-byte header whose last byte is the IV length, then the 12-byte
 * IV, then the cipher output. decrypt reads that length from byte 3 to split the IV from the data.
 * Both return an empty string on any exception, so an empty result looks the same whether the call
 * failed or the input was empty.
 */
package net.ia.iawriter.x.security;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StyleCheckSecurityManager {
    private final static byte[] mKeyBytes = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    };
    private SecretKey mKey = new SecretKeySpec(mKeyBytes, WriterObfuscator.unrot7("hLz"));
    /**
     * Overwritten by every encrypt and decrypt call with the IV that call used.
     */
    private IvParameterSpec mIv;

    public String encrypt(String original) {
        try {
            Cipher c = Cipher.getInstance(WriterObfuscator.unrot7("HLZ6NJT6UvWhkkpun"));
            SecureRandom random = new SecureRandom();
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            mIv = new IvParameterSpec(iv);
            c.init(Cipher.ENCRYPT_MODE, mKey, mIv);
            byte[] encrypted = c.doFinal(original.getBytes(WriterObfuscator.unrot7("\\[M4?")));
            // Bytes 0 to 2 are zero and byte 3 is 12, the IV length that decrypt reads back;
            // decrypt never reads bytes 0 to 2.
            byte[] version = new byte[]{0, 0, 0, 0x0C};
            // Example: 20 bytes of cipher output give a 36-byte buffer, with the header at 0-3,
            // the IV at 4-15 and the data from 16.
            byte[] output = new byte[encrypted.length + 16];
            System.arraycopy(version, 0, output, 0, 4);
            System.arraycopy(iv, 0, output, 4, 12);
            System.arraycopy(encrypted, 0, output, 16, encrypted.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String decrypt(String base64Encoded) {
        try {
            byte[] decoded = Base64.decode(base64Encoded, Base64.NO_WRAP);

            Cipher cipher = Cipher.getInstance(WriterObfuscator.unrot7("HLZ6NJT6UvWhkkpun"));
            // Read as a signed byte; for output of encrypt this is 12, so the IV is bytes 4-15 and
            // the data starts at 16.
            int ivSize = decoded[3];
            byte[] iv = new byte[ivSize];
            System.arraycopy(decoded, 4, iv, 0, ivSize);
            int dataSize = decoded.length - 4 - ivSize;
            byte[] data = new byte[dataSize];
            System.arraycopy(decoded, 4 + ivSize, data, 0, dataSize);
            mIv = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, mKey, mIv);
            byte[] decrypted = cipher.doFinal(data);
            return new String(decrypted, WriterObfuscator.unrot7("\\[M4?"));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
