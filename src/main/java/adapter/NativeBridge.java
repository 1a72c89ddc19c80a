/*
 * Declares calls into host code: named invocations, packets, opening URLs, posted messages, video
 * playback, a feature query and reset.
 */
package adapter;

public interface NativeBridge {
    boolean invoke(String name, Object param0, Object param1);
    boolean isFeatureEnabled();
    String getName2();
    void reset();
    void sendPacket(String opcode, int param0, int param1, byte[] content);
    void openUrl(String url, String size);
    void postMessage(String name, String param0, int param1, int param2);
    void playVideo(String name, boolean dismissable);
}
