/*
 * Connects to ip and port on a thread that the constructor starts, and queues every line received;
 * callers poll the lines from any thread. The state moves from 0 to 1 on connect, and to -1 when
 * reading ends or fails or close is called.
 */
package game.socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A TCP session that reads text lines on a thread of its own.
 */
public class ConnectionSession implements Runnable {
	private final String ip;
	private final int port;
	private final ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<String>();
	/**
	 * Volatile, so the polling thread sees changes made by the reader thread.
	 */
	private volatile int state = 0;
	private volatile Socket socket;

	public ConnectionSession(String ip, String port) {
		this.ip = ip;
		// A port that is not a number throws here, before the thread starts.
		this.port = Integer.parseInt(port);
		new Thread(this, "ConnectionSession").start();
	}

	@Override
	public void run() {
		try {
			socket = new Socket();
			// Gives up after 10000 ms.
			socket.connect(new InetSocketAddress(ip, port), 10000);
			// If close ran during the connect, the new socket is closed instead of being read.
			if (state == -1) {
				socket.close();
				return;
			}
			state = 1;
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			for (String line; (line = in.readLine()) != null;)
				lines.add(line);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		// Every way out of run ends in the closed state, including a normal end of stream.
		state = -1;
	}

	/** -1 closed, 0 connecting, 1 connected. */
	public int getState() {
		return state;
	}

	/** The next line received, or null. */
	public String getData() {
		return lines.poll();
	}

	public void close() {
		// Setting -1 first lets a connect still in progress see it; closing the socket ends a
		// blocked readLine.
		state = -1;
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
	}
}
