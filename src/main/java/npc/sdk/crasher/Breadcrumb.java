/*
 * Holds one key and value pair, fixed once the constructor has set them.
 */
package npc.sdk.crasher;

/**
 * One named value that goes with every crash record.
 */
public class Breadcrumb {
    public final String key;
    public final String value;

    public Breadcrumb(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
