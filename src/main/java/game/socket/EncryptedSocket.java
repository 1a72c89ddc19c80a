/*
 * Wraps a TcpConnection with a text interface and holds the AES key shared by every instance. send
 * turns text into UTF-8 bytes for the connection's send queue; the connection's thread encrypts
 * outgoing packets and decrypts incoming ones with encrypt and decrypt; receive turns the
 * decrypted bytes back into text. Because the key is static, setKey must run before any traffic
 * starts. The hex helpers convert between byte arrays and hex strings.
 */
package game.socket;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedSocket {
	private TcpConnection connection;
	private static String aesKey = "";

	/**
	 * If the connection can't be created it stays null, and send, receive and getState then report
	 * false, null and -1.
	 */
	public EncryptedSocket(String host, int port, int timeout, int heartbeat) {
		try {
			connection = new TcpConnection(host, port, timeout, heartbeat);
		} catch (Exception e) {
			connection = null;
		}
	}

	/**
	 * Only '0'-'9' and uppercase 'A'-'F' are recognized; any other character yields -1.
	 */
	private static byte hexValue(char ch) {
		return (byte) "0123456789ABCDEF".indexOf(ch);
	}
	
	
	public static String decryptToString(byte[] data) throws Exception {
		byte[] mingwen = decrypt(data);
		return new String(mingwen, "utf-8");
	}

	/**
	 * Manual round trip: encrypts a sample payload and prints it in Base64, then decodes a fixed
	 * Base64 string, decrypts it with the same key and prints the result.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {

		{
			EncryptedSocket.setKey("1234567890abcdef");
			byte[] mingwen = "{\"code\":10,\"mi\":101001, \"extra\":\"明文\"}".getBytes("UTF-8");
			{
				byte[] miwen = EncryptedSocket.encrypt(mingwen);
				String miwen64 = Base64.getEncoder().encodeToString(miwen);
				System.out.println("编码明文得到密文:" + miwen64);

				byte[] miwen2 = EncryptedSocket.decrypt(Base64.getDecoder().decode("+jlNsnBD0E361u5a005DMlSCP7QVaZkkRvM5eUCQvW4FiKPPWfemvepk6G+eJ5WV".getBytes() ));
				String mingwen2 = new String(miwen2, "UTF-8");
				System.out.println("解密密文得到明文:" + mingwen2);
			}
		}
	}

	public static synchronized void setKey(String key) {
		aesKey = key;
	}

	/**
	 * The key string's default-charset bytes form the AES key, so their length must be 16, 24 or
	 * 32. Any other length prints InvalidKeyException and returns null. PKCS5 padding rounds up to
	 * the next 16-byte block, so 40 bytes in give 48 out and 32 in give 48.
	 */
	public static synchronized byte[] encrypt(byte[] mingwen) {
		try {
			byte[] b = aesKey.getBytes();
			SecretKeySpec sks = new SecretKeySpec(b, "AES");
			// Cipher 对象/加密器
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, sks); // 指定加密类型
			byte[] miwen = cipher.doFinal(mingwen);
			return miwen;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace(System.out);
		} catch (NoSuchPaddingException e) {
			e.printStackTrace(System.out);
		} catch (InvalidKeyException e) {
			e.printStackTrace(System.out);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace(System.out);
		} catch (BadPaddingException e) {
			e.printStackTrace(System.out);
		}
		return null;

	}

	/**
	 * Two characters per byte, high nibble first, so "1F" gives 0x1F. Null, empty or odd-length
	 * input returns null.
	 */
	public static byte[] hexToBytes(String str) {
		if (str == null || str.equals("")) {
			return null;
		}
		int length = str.length() / 2;
		int remainder = str.length() % 2;
		if (remainder != 0) {
			return null;
		}
		byte[] buffer = new byte[length];
		for (int i = 0; i < length; i++) {
			int highIndex = i * 2;
			int highValue = hexValue(str.charAt(highIndex)) << 4;
			int lowValue = hexValue(str.charAt(highIndex + 1));
			byte hexValue = (byte) (lowValue | highValue);
			buffer[i] = hexValue;
		}
		return buffer;
	}

	/**
	 * Plain "AES" takes the provider's default mode and padding, which for the standard JDK
	 * provider are ECB and PKCS5, the same as in encrypt. Input that is not a multiple of 16
	 * bytes, or that has bad padding, prints the exception and returns null.
	 */
	public static synchronized byte[] decrypt(byte[] miwen) {
		try {
			byte[] b = aesKey.getBytes();
			SecretKeySpec sks = new SecretKeySpec(b, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, sks); // 将加密并编码后的内容解码成字节数
			byte[] decode = cipher.doFinal(miwen);
			return decode;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace(System.out);
		} catch (NoSuchPaddingException e) {
			e.printStackTrace(System.out);
		} catch (InvalidKeyException e) {
			e.printStackTrace(System.out);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace(System.out);
		} catch (BadPaddingException e) {
			e.printStackTrace(System.out);
		}
		return null;
	}

	/**
	 * Each byte becomes two uppercase digits, with a leading zero below 0x10, so {0x0A, 0xFF}
	 * gives "0AFF". Null or empty input returns null.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder hexResult = new StringBuilder("");
		if (null == bytes || bytes.length <= 0) {
			return null;
		}
		for (int i = 0; i < bytes.length; i++) {
			int intValue = bytes[i] & 0xFF;
			String hexStr = Integer.toHexString(intValue);
			if (hexStr.length() < 2) {
				hexResult.append(0);
			}
			hexResult.append(hexStr.toUpperCase());
		}
		return hexResult.toString();
	}

	public void close() {
		if (connection != null) {
			connection.stop();
		}
	}

	/**
	 * Only queues the bytes; the write happens on the connection thread. Returns false when there
	 * is no connection or when the connection reports its receive timeout has passed.
	 */
	public boolean send(String msg) {
		if (connection == null) {
			return false;
		}
		try {
			byte[] data = msg.getBytes("UTF-8");
			byte[] buf = new byte[data.length];
			System.arraycopy(data, 0, buf, 0, data.length);
			return this.connection.send(buf);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return false;
	}

	public int getState() {
		if (this.connection != null) {
			return this.connection.getState();
		}
		return -1;
	}

	/**
	 * null means the connection is missing or has timed out. "{}" means nothing was queued,
	 * detected by identity with EMPTY_PACKET, or that the bytes couldn't be decoded.
	 */
	public String receive() {
		if (this.connection != null) {
			byte[] data = this.connection.receive();
			if (data != null) {
				if (data == TcpConnection.EMPTY_PACKET) {
					return "{}";
				}
				try {
					return new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace(System.out);
					return "{}";
				}
			}
		}
		return null;
	}
}
