/*
 * Checks EncryptedSocket's main by redoing its two steps with the JDK's AES in ECB mode with PKCS5
 * padding and Base64. It also covers the hex helpers and a key of the wrong length.
 */
package game.socket;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class EncryptedSocketTest {
    @Test
    public void mainEncryptsItsTextAndDecryptsItsCipher() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            EncryptedSocket.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // main prints two lines, each after a label: the Base64 cipher of a fixed JSON text, then
        // the plain text of a fixed cipher.
        String[] lines = out.toString("UTF-8").split("\n");
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("1234567890abcdef".getBytes(), "AES"));
        String text = "{\"code\":10,\"mi\":101001, \"extra\":\"明文\"}";
        assertEquals("编码明文得到密文:" + Base64.getEncoder().encodeToString(aes.doFinal(text.getBytes("UTF-8"))), lines[0].trim());
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("1234567890abcdef".getBytes(), "AES"));
        String cipher = "+jlNsnBD0E361u5a005DMlSCP7QVaZkkRvM5eUCQvW4FiKPPWfemvepk6G+eJ5WV";
        assertEquals("解密密文得到明文:" + new String(aes.doFinal(Base64.getDecoder().decode(cipher)), "UTF-8"), lines[1].trim());
    }

    @Test
    public void hexRoundTripAndBadKey() {
        // Hex comes out in upper case. An odd number of digits gives null instead of a partial
        // array.
        assertEquals("00FF10", EncryptedSocket.bytesToHex(EncryptedSocket.hexToBytes("00FF10")));
        assertNull(EncryptedSocket.hexToBytes("ABC"));
        // Five bytes is not an AES key length, so encrypt returns null. The key is static and
        // stays set for anything later in the same run.
        EncryptedSocket.setKey("short");
        assertNull(EncryptedSocket.encrypt(new byte[] {1}));
    }
}
