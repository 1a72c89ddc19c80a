/*
 * Builds an ELV version list byte by byte with the codec's own helpers and checks the JSON that
 * parseVersionList makes of it. It also covers rejected inputs and the byte-order helpers. The
 * written layout is ELV, a zero byte and four key bytes, followed by key-encoded strings and
 * little-endian integers for each resource and its assets.
 */
package game.extension;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class VersionListCodecTest {
    /**
     * Encodes a string for the list by running xorDecode over the plain bytes, so the parser's
     * decoding must give them back. The length is written as one byte, and write(int) keeps only
     * the low 8 bits, so strings must stay under 256 bytes.
     */
    static void str(ByteArrayOutputStream out, String s, byte[] key) throws Exception {
        byte[] b = s.getBytes("UTF-8");
        VersionListCodec.xorDecode(b, key);
        out.write(b.length);
        out.write(b);
    }

    static void num(ByteArrayOutputStream out, int v) throws Exception {
        out.write(VersionListCodec.toLittleEndianBytes(v));
    }

    @Test
    public void parsesAResourceWithDependencies() throws Exception {
        byte[] key = {1, 2, 3, 4};
        int crc = 0x0A0B0C0D;
        // Asset names of a resource are encoded with a second key, the four little-endian bytes of
        // that resource's hash.
        byte[] assetKey = VersionListCodec.encodeIntLE(crc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("ELV".getBytes());
        out.write(0);
        out.write(key);
        str(out, "android", key);
        num(out, 1);
        num(out, 2);
        // The third integer is 1, and exactly one resource follows, named ui with variant hd.
        num(out, 1);
        str(out, "ui", key);
        str(out, "hd", key);
        out.write(3);
        num(out, 100);
        // The hash written here comes back as the resource's hashCode.
        num(out, crc);
        num(out, 50);
        num(out, 7);
        // One asset name follows, then two dependency names. The JSON lists the dependencies under
        // dependencyAssetNames, keyed by that asset.
        num(out, 1);
        str(out, "atlas", assetKey);
        num(out, 2);
        str(out, "a.png", assetKey);
        str(out, "b.png", assetKey);

        String json = VersionListCodec.parseVersionList(out.toByteArray());
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject res = root.getAsJsonArray("ResourceNameList").get(0).getAsJsonObject();
        assertEquals("ui", res.get("name").getAsString());
        assertEquals("hd", res.get("variant").getAsString());
        assertEquals(crc, res.get("hashCode").getAsInt());
        assertEquals("atlas", res.getAsJsonArray("assetNames").get(0).getAsString());
        assertEquals("b.png", root.getAsJsonObject("dependencyAssetNames").getAsJsonArray("atlas").get(1).getAsString());
    }

    @Test
    public void badHeaderAndEmptyInputThrow() {
        // Each of these must throw: the wrong magic, no bytes at all, a fourth byte of 1 instead
        // of 0, and a key cut short after one byte.
        for (byte[] data : new byte[][] {"XYZ\0".getBytes(), {}, "ELV\1".getBytes(), "ELV\0\1".getBytes()}) {
            try {
                VersionListCodec.parseVersionList(data);
                fail();
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void byteOrders() throws Exception {
        // 0x01020304 becomes 04 03 02 01 in little-endian order, and readShortLE reads 34 12 as
        // 0x1234.
        assertArrayEquals(new byte[] {4, 3, 2, 1}, VersionListCodec.intToBytesLE(0x01020304));
        assertEquals(0x01020304, VersionListCodec.bytesToIntBE(VersionListCodec.toBigEndianBytes(0x01020304)));
        assertEquals(0x1234, VersionListCodec.readShortLE(new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[] {0x34, 0x12}))));
    }
}
