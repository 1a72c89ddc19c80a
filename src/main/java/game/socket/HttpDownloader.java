/*
 * Tracks one background download through static state that callers poll. download resets that
 * state, builds a callback that records progress, data or failure, and queues an HttpDownloadTask
 * with AdaTask. getState, getDownloaded, getTotal and getData then read what the worker thread has
 * written.
 */
package game.socket;

import adapter.AdaTask;

import core.HttpCallback;

public class HttpDownloader {
	public final static int STATE_NONE = -3;
	public final static int STATE_PROGRESS = -2;
	public final static int STATE_FAILED = -1;
	public final static int STATE_SUCCESS = 0;

	private static volatile int state = STATE_NONE;
	private static byte[] data;
	private static int downloaded;
	private static int total;

	public static synchronized int getState() {
		return state;
	}

	public static synchronized void download(String url, String param, boolean post) {
		// Resetting here discards any earlier result before the new task is queued.
		state = STATE_NONE;
		data = null;
		downloaded = 0;
		total = 0;
		HttpCallback callback = new HttpCallback() {
			@Override
			public void onFail() {
				state = STATE_FAILED;
			}

			@Override
			public void onProgress(int downloaded, int total) {
				// STATE_PROGRESS first appears once the server has answered 200 with a
				// Content-Length, and total holds that length.
				state = STATE_PROGRESS;
				HttpDownloader.downloaded = downloaded;
				HttpDownloader.total = total;
			}

			@Override
			public void onSuccess(byte[] data) {
				HttpDownloader.data = data;
				HttpDownloader.downloaded = data.length;
				// state is written last and is volatile, so a poller that sees STATE_SUCCESS also
				// sees the data and length stored just before.
				state = STATE_SUCCESS;
			}
		};
		HttpDownloadTask task = new HttpDownloadTask(url, callback);
		task.setQuery(param, post);
		AdaTask.appendTask(task);

	}

	public static synchronized byte[] getData() {
		return data;
	}

	public static synchronized int getDownloaded() {
		return downloaded;
	}

	public static synchronized int getTotal() {
		return total;
	}
}
