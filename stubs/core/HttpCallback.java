// Stand-in for the engine's core.HttpCallback (the maker's engine is not in this repository):
// what an HTTP download reports while it runs.
package core;

public interface HttpCallback {
    void onProgress(int received, int total);

    void onSuccess(byte[] data);

    void onFail();
}
