/*
 * Runs one TCP connection on its own thread and exchanges length-prefixed encrypted packets
 * through two locked queues. The constructor starts the thread. run connects and then loops every
 * 10 ms: it queues a ping each heartbeat interval, writes everything in sendQueue and moves
 * complete incoming packets into receiveQueue. Other threads touch only the queues, through send
 * and receive, which both refuse once no data has arrived within the timeout. state is 0 while
 * connecting, 1 once connected and -1 after the thread ends.
 */
package game.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Deque;
import java.util.LinkedList;

final class TcpConnection implements Runnable {
	/**
	 * A length header that is zero, negative or above 5 MiB ends the connection.
	 */
	private final static int MAX_PACKET_SIZE = 5 * 1024 * 1024;
	public final static byte[] PING_PACKET = new String("{\"mi\":100001}").getBytes();
	public final static byte[] EMPTY_PACKET = new String("{}").getBytes();
	private Socket socket;
	private DataOutputStream output;
	private DataInputStream input;
	private boolean matchHeader;
	private int packetLength;

	/**
	 * Each deque is guarded by synchronizing on the deque itself, because LinkedList has no
	 * locking of its own.
	 */
	private Deque<byte[]> sendQueue = new LinkedList<byte[]>();
	private Deque<byte[]> receiveQueue = new LinkedList<byte[]>();

	private boolean running = true;
	private volatile int state = 0;
	private String host;
	private int port;
	private long timeout;
	private long heartbeatInterval;
	private long lastSendTime;
	private volatile long lastReceiveTime;

	private Thread thread;

	public static String bytesToHex(byte[] src, int len) {
		StringBuffer buf = new StringBuffer(len);
		buf.append('[');
		for (int i = 0; i < len; ++i) {
			buf.append("0x");
			String seg = Integer.toHexString(src[i] & 0xFF);
			if (seg.length() < 2) {
				buf.append(0);
			}
			buf.append(seg.toUpperCase());
			if (i < len - 1) {
				buf.append(',');
			}
		}
		buf.append(']');
		return buf.toString();
	}
	
	/**
	 * Big-endian, to match DataInputStream.readInt on the reading side: 300 becomes 00 00 01 2C.
	 */
	private void writeInt(byte[] buf, int offset, int v) {
		buf[offset++] = (byte) ((v >>> 24) & 0xFF);
		buf[offset++] = (byte) ((v >>> 16) & 0xFF);
		buf[offset++] = (byte) ((v >>> 8) & 0xFF);
		buf[offset++] = (byte) ((v >>> 0) & 0xFF);
	}

	/**
	 * Each packet is taken under the lock but encrypted and written outside it. It goes out as a
	 * 4-byte length followed by the ciphertext in one write: 20 plaintext bytes encrypt to 32 and
	 * go out as 36 bytes with header 00 00 00 20.
	 */
	private void flushSendQueue() throws IOException {
		while (true) {
			byte[] packet = null;
			synchronized (sendQueue) {
				if (sendQueue.size() > 0) {
					packet = (byte[]) sendQueue.removeFirst();
				} else {
					return;
				}
			}
			byte[] data = EncryptedSocket.encrypt(packet);
			// 写入一个包是包的长度
			int size = data.length;
			byte[] dataToWrite = new byte[size + 4];
			writeInt(dataToWrite, 0, size);
			System.arraycopy(data, 0, dataToWrite, 4, size);
			output.write(dataToWrite);
			output.flush();
		}
	}

	/**
	 * matchHeader and packetLength carry a header that has been read but whose body hasn't fully
	 * arrived across calls, so the next pass reads only the body. A header or body is started only
	 * when available() already shows enough bytes. Any readable byte refreshes lastReceiveTime,
	 * and pings from the peer keep the connection alive that way.
	 */
	private void readPackets() throws IOException {
		while (input.available() > 0) {
			lastReceiveTime = System.currentTimeMillis();
			// 如果没有在等待包的header;且可读数据大于4则读取头的长度部分
			if (!matchHeader && input.available() >= 4) {
				packetLength = input.readInt();
				if (packetLength <= 0 || packetLength > MAX_PACKET_SIZE) {
					Error e = new Error(String.format("warnning:invalid length:%d", packetLength));
					System.out.println(e);
					throw new RuntimeException(e);
				}
				matchHeader = true;
			}
			// 如果在header状态则判断剩余长度是否满足请求
			if (matchHeader && input.available() >= packetLength) {
				byte[] bodyRaw = new byte[packetLength];
				// 读取packetLength的长度
				int size = input.read(bodyRaw);
				if (size <= -1) {
					matchHeader = false;
					System.out.println("warnning:reach eof");
					break;
				}
				// If one read returned fewer bytes than available() promised, the rest is read in
				// further calls with a 10 ms pause between them.
				while (size < packetLength) {
					int readCount = input.read(bodyRaw, size, packetLength - size);
					if (readCount <= -1) {
						System.out.println("warnning:reach eof again");
						break;
					} else if (readCount == 0) {
						System.out.println(String.format("warnning:read 0 byte"));
					}
					size += readCount;
					if (size != packetLength) {
						System.out.println(String.format("request more data:recv:%d size:%d", size, packetLength));
						try {
							Thread.sleep(10);
						} catch (InterruptedException ex) {
						}
					} else {
						break;
					}
				}
				// A short or undecryptable body is dropped and the header state cleared, so the
				// next bytes are read as a new length header.
				if (size < packetLength) {
					matchHeader = false;
					System.out.println(String.format("warnning:recesize:%d < size:%d", size, packetLength));
					break;
				}
				byte[] data = EncryptedSocket.decrypt(bodyRaw);
				if (data == null) {
					matchHeader = false;
					System.out.println("warnning:cann't decode data");
					break;
				}
				synchronized (receiveQueue) {
					receiveQueue.addLast(data);
				}
				matchHeader = false;
			} else {
				break;
			}
		}
	}

	/**
	 * Clears the loop flag, interrupts any sleep, and waits until the thread has closed the
	 * socket.
	 */
	public void stop() {
		running = false;
		thread.interrupt();
		try {
			thread.join();
		} catch (Exception e) {
		}
	}

	/**
	 * timeout is both the socket timeout and the liveness window: with a 30000 ms timeout and the
	 * last data 31 s ago, send returns false. Pings refresh only lastSendTime, not this check.
	 */
	public boolean send(byte[] packet) {
		if (System.currentTimeMillis() - lastReceiveTime > timeout) {
			return false;
		}
		lastSendTime = System.currentTimeMillis();
		synchronized (sendQueue) {
			sendQueue.addLast(packet);
		}
		return true;
	}

	/**
	 * Hands back the shared EMPTY_PACKET array when nothing is waiting, so callers can tell "no
	 * data" by reference; null means timed out.
	 */
	public byte[] receive() {
		if (System.currentTimeMillis() - lastReceiveTime > timeout) {
			return null;
		}
		byte[] data = null;
		synchronized (receiveQueue) {
			if (receiveQueue.size() > 0) {
				data = (byte[]) receiveQueue.removeFirst();
			}
		}
		if (data != null) {
			return data;
		}
		return EMPTY_PACKET;
	}

	public int getState() {
		return this.state;
	}

	@Override
	public void run() {
		try {
			InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
			socket = new Socket();
			socket.setSendBufferSize(1024 * 256);
			socket.setReceiveBufferSize(1024 * 256);
			socket.setTcpNoDelay(true);
			// The same timeout limits both connect and each blocking socket read.
			socket.setSoTimeout((int) timeout);
			socket.connect(address, (int) timeout);
			output = new DataOutputStream(socket.getOutputStream());
			input = new DataInputStream(socket.getInputStream());
			state = 1;
			long heartBeat = System.currentTimeMillis();
			while (running) {
				long now = System.currentTimeMillis();
				// Pings go through sendQueue like any other packet, so they are encrypted and
				// framed the same way.
				if (now - heartBeat >= heartbeatInterval) {
					lastSendTime = now;
					heartBeat = now;
					synchronized (sendQueue) {
						sendQueue.addLast(PING_PACKET);
					}
				}
				flushSendQueue();
				readPackets();
				Thread.sleep(10);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// Zeroing the timestamps makes the next send or receive see an expired timeout at
			// once.
			lastReceiveTime = lastSendTime = 0;
		} finally {
			// Runs on every exit path, so getState reports -1 once the thread is done.
			state = -1;
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			socket = null;
			output = null;
			input = null;
		}
		System.out.println("exit network thread");
	}

	public TcpConnection(String host, int port, int timeout, int heartbeat) throws SecurityException, IOException {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.heartbeatInterval = heartbeat;
		// Starting lastReceiveTime at now lets send and receive work while connecting, until the
		// timeout passes. The thread starts only after every field is set, with a 256 KiB stack
		// size requested.
		this.lastSendTime = this.lastReceiveTime = System.currentTimeMillis();
		state = 0;
		thread = new Thread(null, this, "AdaGameTCP", 1024 * 256);
		thread.start();
	}
}
