/*
 * Exposes named runtime values, screen size, run information and a refresh call.
 */
package adapter;

public interface RuntimeInfo {
    Object getValue(String name);
    int[] getScreenSize();
    void refresh();
    boolean hasKey(String name);
    int[] getRunInfo();
}
