/*
 * Checks how AdaIO looks up resources on Robolectric and how version.json chooses folders. A
 * resource is read from a pack under out/<folder>/, a downloaded copy under comm/<folder>/ takes
 * precedence over the pack, and with the patch flag on a file in patch/ takes precedence over
 * both. The file helpers read, list and delete files relative to the base directory.
 */
package adapter;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaIOTest {
    static String read(InputStream in) throws Exception {
        return in == null ? null : new String(in.readAllBytes(), "UTF-8");
    }

    /** A pack: count, (hash, offset, length) triples sorted by hash, then the data. */
    static byte[] pack(String[] names, byte[][] data) throws Exception {
        // Only indices 0 and 1 are sorted, so this helper handles exactly two entries.
        Integer[] order = {0, 1};
        Arrays.sort(order, (a, b) -> Integer.compare(names[a].hashCode(), names[b].hashCode()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // DataOutputStream writes big-endian ints. The data section starts after the count and the
        // 12-byte triples, at 4 + 2 * 12 = 28 bytes for two entries.
        d.writeInt(names.length);
        int offset = 0;
        // Entries are ordered by String.hashCode, not by name. Each offset counts from the start
        // of the data section, so the second entry's offset is the first entry's length.
        for (int i : order) {
            d.writeInt(names[i].hashCode());
            d.writeInt(offset);
            d.writeInt(data[i].length);
            offset += data[i].length;
        }
        for (int i : order)
            d.write(data[i]);
        return out.toByteArray();
    }

    @Test
    public void resourcesComeFromPatchDownloadAssetAndPack() throws Exception {
        AdaIO.initialize(RuntimeEnvironment.getApplication());
        assertTrue(new File(AdaIO.getBaseDirectory() + "patch").isDirectory());

        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // item.csv is stored gzip-compressed and plain.te2 raw. The reads below expect item.csv
        // back decompressed and plain.te2 unchanged.
        try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
            z.write("id,name".getBytes());
        }
        AdaIO.setFileContent("out/1012/resource.out",
                pack(new String[] {"item.csv", "plain.te2"}, new byte[][] {gz.toByteArray(), "raw".getBytes()}));
        // Version 7 lists both names under 1012. The pack therefore lives in out/1012/, and
        // downloads go to comm/1012/.
        AdaIO.setFileContent("version.json", "{\"version\":7,\"1012\":[\"resource.out\",\"plain.te2\"]}".getBytes());
        AdaIO.loadVersion();
        AdaIO.loadOutline();
        assertEquals("id,name", read(AdaIO.getResourceContent("item.csv")));
        assertEquals("raw", read(AdaIO.getResourceContent("plain.te2")));

        // Writing to cachedPath stands for a finished download, and that copy now takes precedence
        // over the packed one.
        AdaIO.setFileContent(AdaIO.cachedPath("plain.te2"), "downloaded".getBytes());
        assertEquals("comm/1012/plain.te2", AdaIO.cachedPath("plain.te2"));
        assertEquals("downloaded", read(AdaIO.getResourceContent("plain.te2")));

        AdaIO.setFileContent("patch/plain.te2", "patched".getBytes());
        // Files in patch/ are ignored until usePatch(true). Turning the flag off again keeps this
        // static setting out of later tests.
        assertEquals("downloaded", read(AdaIO.getResourceContent("plain.te2")));
        AdaIO.usePatch(true);
        assertEquals("patched", read(AdaIO.getResourceContent("plain.te2")));
        AdaIO.usePatch(false);

        // lowdev is never written by this test, yet it is still found.
        assertNotNull(AdaIO.getResourceContent("lowdev"));
        assertTrue(AdaIO.resourceIsExist("lowdev", false));
        assertNull(AdaIO.getResourceContent("absent"));

        AdaIO.setFileContent("dir/a.txt", "text".getBytes());
        assertTrue(AdaIO.fileIsExist("dir/a.txt"));
        assertEquals("text", read(AdaIO.getFileContent("dir/a.txt")));
        // getFileList returns bare names, not paths.
        assertArrayEquals(new String[] {"a.txt"}, AdaIO.getFileList("dir"));
        AdaIO.deleteFile("dir/a.txt");
        assertFalse(AdaIO.fileIsExist("dir/a.txt"));
        assertNull(AdaIO.getFileContent("dir/a.txt"));
    }

    @Test
    public void badVersionListFallsBackToDefault() throws Exception {
        AdaIO.initialize(RuntimeEnvironment.getApplication());
        AdaIO.setFileContent("version.json", "{\"x\":[\"a.out\"]}".getBytes());
        AdaIO.loadVersion();
        // With no usable list the version falls back to 1000, and the out path follows as
        // out/1000/.
        assertEquals(1000, AdaIO.getVersion("a.out"));
        assertEquals("out/1000/a.out", AdaIO.cachedPath("a.out"));
    }
}
