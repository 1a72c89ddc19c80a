/*
 * Encrypts and decrypts UTF-8 text with DES and builds a new cipher for every call. Both methods
 * catch every exception and return null, so null stands for a short key, bad Base64 and bad
 * padding alike.
 */
package encrytion;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) of UTF-8 text, the cipher text in Base64. The key's first 8 bytes are
 * used.
 */
public class DES {
    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec throws when the key's UTF-8 form has fewer than 8 bytes; callers see this as
        // null.
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
        return cipher;
    }

    /** null when the key is shorter than 8 bytes. */
    public static String encryptDES(String text, String key) {
        try {
            // NO_WRAP keeps the Base64 on one line; DEFAULT decoding in decryptDES also accepts
            // text with line breaks.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** null when the text is not cipher text of this key. */
    public static String decryptDES(String text, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
