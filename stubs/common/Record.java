// Stand-in for the engine's common.Record (the maker's engine is not in this repository):
// named stores of text values, kept as files under "record/" in the game's files.
package common;

import adapter.AdaIO;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

public class Record {
    private static String current;
    private static final Properties values = new Properties();

    /** Makes the store current; true when it was saved before. */
    public static boolean select(String name) {
        current = "record/" + name;
        values.clear();
        return AdaIO.fileIsExist(current);
    }

    public static void set(String key, ScriptObj value) {
        values.setProperty(key, value.toString());
    }

    public static ScriptObj get(String key) {
        String v = values.getProperty(key);
        return v == null ? new ScriptObj() : new ScriptObj(v);
    }

    public static void save() throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        values.store(out, null);
        AdaIO.setFileContent(current, out.toByteArray());
    }

    public static void load() throws java.io.IOException {
        InputStream in = AdaIO.getFileContent(current);
        values.clear();
        values.load(in);
        in.close();
    }
}
