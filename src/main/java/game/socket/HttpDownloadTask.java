/*
 * Performs one blocking HTTP GET or POST and hands the body to an HttpCallback; it is meant to run
 * on a worker thread. The caller sets a query or body with setQuery or setPost before run. run
 * builds the URL and request, reads exactly Content-Length bytes while reporting progress, then
 * calls onSuccess or onFail. Afterwards close always releases the connection and the stream.
 */
package game.socket;

import adapter.AdaHTTP;

import core.HttpCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

class HttpDownloadTask implements Runnable {
	private HttpURLConnection connection;
	private String url;
	private HttpCallback callback;
	private InputStream input;
	private String query;
	private byte[] postBody;
	private boolean post;
	private Proxy proxy;

	/**
	 * The proxy is chosen once, when the task is created, from this URL.
	 */
	public HttpDownloadTask(String url, HttpCallback callback) {
		this.url = url;
		this.callback = callback;
		this.proxy = AdaHTTP.detectProxy(url);
	}

	public void close() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		if(input != null)
		{
			try {
				input.close();
			} catch (Exception e) {
			}
			input = null;
		}
	}

	public void setQuery(String query, boolean post) {
		this.query = query;
		this.post = post;
	}

	public void setPost(String query, byte[] data) {
		this.query = query;
		this.postBody = data;
		this.post = true;
	}

	@Override
	public void run() {
		// The query is appended to the URL for a GET and for a POST that has a separate body; a
		// POST with only a query sends the query as its body instead. With a query "a=1", a URL
		// already holding '?' gets "&a=1", and any other URL gets "?a=1".
		if(!post || (postBody != null)) {
			if (query != null) {
				if (url.lastIndexOf("?") == -1) {
					url += "?" + query;
				} else {
					url += "&" + query;
				}
			}
		}
		System.out.println("run():" + url);
		try {
			if(proxy != null)
				connection = (HttpURLConnection) new URL(url).openConnection(proxy);
			else
				connection = (HttpURLConnection) new URL(url).openConnection();
			// setFollowRedirects is static, so it applies to every HttpURLConnection created
			// afterwards in the process.
			HttpURLConnection.setFollowRedirects(true);
			connection.setRequestProperty("ContentType", "multipart/form-data");
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setRequestProperty("Connection", "close");
			if(post) {
				// A post flag with neither a query nor a body falls back to a plain GET.
				if((this.query == null) && (this.postBody == null)) {
					connection.setRequestMethod("GET");
					connection.connect();
				} else {
					if(this.postBody == null)
						this.postBody = this.query.getBytes("utf-8");
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					// The body is written after connect, and its stream is closed before
					// getResponseCode, which then waits for the reply.
					connection.setRequestProperty("Content-Length", String.valueOf(this.postBody.length));
					connection.connect();
					OutputStream output = connection.getOutputStream();
					output.write(this.postBody);					
					output.close();
				}
			} else {
				connection.setRequestMethod("GET");
				connection.connect();
			}
			int responseCode = connection.getResponseCode();
			System.out.println("responseCode="+responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				int contentSize = connection.getContentLength();
				System.out.println("contentSize="+contentSize);
				// The buffer is allocated to exactly Content-Length, so a response without that
				// header (-1) fails the download.
				if (contentSize == -1) {
					throw new RuntimeException("Cann't get Content-Length from headers");
				}
				callback.onProgress(0, contentSize);
				input = connection.getInputStream();
				byte[] fileData = new byte[contentSize];
				int recved = 0;
				// read may return fewer bytes than requested, so the loop resumes at recved; end
				// of stream before contentSize fails the task. For 1000 bytes arriving as 600 and
				// then 400, onProgress sees 0, 600 and 1000.
				while (recved < contentSize) {
					int readed = input.read(fileData, recved, contentSize - recved);
					if (readed < 0)
						throw new RuntimeException();
					recved += readed;
					callback.onProgress(recved, contentSize);
				}
				callback.onSuccess(fileData);
			} else {
				throw new RuntimeException(String.format("Server responses an error:%d msg:%s", responseCode, connection.getResponseMessage()));
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			callback.onFail();
		} finally {
			close();
		}
	}
}
