package net.ia.iawriter.x.security;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WriterObfuscator implements Obfuscator {

    private static final byte[] mKeyBytes = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    };

    private static final byte[] mIvBytes = new byte[]{
            -19, 96, -60, 112, -102, -121, 62, 25
    };

    private SecretKey mKey;
    private IvParameterSpec mIv;

    public WriterObfuscator() {
        mKey = new SecretKeySpec(mKeyBytes, unrot7("KLZlkl"));
        mIv = new IvParameterSpec(mIvBytes);
    }

    @Override
    public String obfuscate(String original) {
        try {
            Cipher c = Cipher.getInstance(unrot7("KLZlkl6JIJ6WRJZ<Whkkpun"));
            c.init(Cipher.ENCRYPT_MODE, mKey, mIv);
            return Base64.encodeToString(c.doFinal(original.getBytes(unrot7("\\[M4?"))), Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public String deobfuscate(String obfuscated) {
        try {
            Cipher c = Cipher.getInstance(unrot7("KLZlkl6JIJ6WRJZ<Whkkpun"));
            c.init(Cipher.DECRYPT_MODE, mKey, mIv);
            byte[] input = Base64.decode(obfuscated, Base64.NO_WRAP);
            return new String(c.doFinal(input), unrot7("\\[M4?"));
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Adds 7 to every character except space (32), so unrot7 undoes it; a character that lands on
     * 32 after the shift, such as code 25, is then left alone by unrot7.
     */
    public static String rot7(String s) {
        int len = s.length();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < len; i++) {
            int c = s.charAt(i);
            if (c != 32) c += 7;
            b.append((char) c);
        }
        return b.toString();
    }

    /**
     * Subtracts 7 from every character except space; char arithmetic wraps modulo 65536, so rot7
     * still restores characters below 7.
     */
    public static String unrot7(String s) {
        int len = s.length();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < len; i++) {
            int c = s.charAt(i);
            if (c != 32) c -= 7;
            b.append((char) c);
        }
        return b.toString();
    }
}
