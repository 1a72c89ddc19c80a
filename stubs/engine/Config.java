// Stand-in for the engine's engine.Config (the maker's engine is not in this repository):
// named settings. Each set prints one line, so a run shows what reaches the engine.
package engine;

import java.util.concurrent.ConcurrentHashMap;

public class Config {
    private static final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

    private static void put(String name, Object value) {
        values.put(name, value);
        System.out.println("Config " + name + " = " + value);
    }

    public static void set(String name, int value) {
        put(name, value);
    }

    public static void set(String name, boolean value) {
        put(name, value);
    }

    public static void set(String name, String value) {
        put(name, value);
    }

    /** 0 when the setting is absent or not a number. */
    public static int getInt(String name) {
        Object v = values.get(name);
        return v instanceof Integer ? (Integer) v : 0;
    }

    /** false when the setting is absent; a text setting counts by its value. */
    public static boolean getBoolean(String name) {
        Object v = values.get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }
}
