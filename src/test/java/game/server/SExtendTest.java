/*
 * Loads CSV tables and binary language files from temporary folders into SExtend's static state
 * and checks the lookups. It also covers unknown tables, keys and languages, a reset with null,
 * and an empty folder.
 */
package game.server;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

public class SExtendTest {
    @Test
    public void loadsCsvTablesAndLanguages() throws Exception {
        File csv = Files.createTempDirectory("csv").toFile();
        // Two CRLF lines: key 1 maps to sword, and key 20 to shield followed by a literal
        // backslash and n.
        Files.write(new File(csv, "item.csv").toPath(), "1,sword\r\n20,shield\\n\r\n".getBytes("UTF-8"));
        SExtend.loadCSVTables(csv.getPath());
        assertEquals("sword", SExtend.getItem("item.csv", 1));
        // The stored value doubles the backslash, so the one backslash in the file reads back as
        // two before the n.
        assertEquals("shield\\\\n", SExtend.getItemAtIndex("item.csv", 1));
        assertNull(SExtend.getItemAtIndex("item.csv", 2));
        // Keys come back as integers in file order. Index 2 is past the end and gives null.
        assertEquals(Arrays.asList(1, 20), SExtend.getKeys("item.csv"));
        assertEquals(2, SExtend.getItemCount("item.csv"));
        assertEquals(2, SExtend.getItemArray("item.csv").size());
        assertNull(SExtend.getItem("other.csv", 1));
        // LF line ends without a final newline parse the same way.
        Files.write(new File(csv, "unix.csv").toPath(), "1,sword\n20,shield".getBytes("UTF-8"));
        SExtend.loadCSVTables(csv.getPath());
        assertEquals(Arrays.asList("sword", "shield"), SExtend.getItemArray("unix.csv"));

        File lang = Files.createTempDirectory("lang").toFile();
        // Language file layout: an entry count, then for each entry the String.hashCode of the
        // source text and the translation in writeUTF form.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(lang, "en")))) {
            out.writeInt(1);
            out.writeInt("你好".hashCode());
            out.writeUTF("hello");
        }
        SExtend.loadLanguages(lang.getPath());
        assertEquals("hello", SExtend.get("en", "你好"));
        // Text without a translation, or in a language that was not loaded, is returned unchanged.
        assertEquals("x", SExtend.get("en", "x"));
        assertEquals("你好", SExtend.get("fr", "你好"));

        // A null folder clears the tables, so item.csv then counts 0.
        SExtend.loadCSVTables(null);
        assertEquals(0, SExtend.getItemCount("item.csv"));
    }

    @Test(expected = RuntimeException.class)
    public void emptyFolderThrows() throws Exception {
        SExtend.loadCSVTables(Files.createTempDirectory("none").toString());
    }
}
