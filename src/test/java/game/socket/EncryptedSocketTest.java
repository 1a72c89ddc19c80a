package game.socket;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class EncryptedSocketTest {
    static byte[] readFrame(DataInputStream in) throws Exception {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return EncryptedSocket.decrypt(body);
    }

    @Test
    public void framesAreEncryptedBothWaysAndHeartbeatIsSent() throws Exception {
        EncryptedSocket.setKey("1234567890abcdef");
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            EncryptedSocket client = new EncryptedSocket("127.0.0.1", ss.getLocalPort(), 5000, 200);
            try (Socket peer = ss.accept()) {
                DataInputStream in = new DataInputStream(peer.getInputStream());
                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                assertArrayEquals(TcpConnection.PING_PACKET, readFrame(in));
                for (int i = 0; i < 100 && client.getState() != 1; i++)
                    Thread.sleep(10);
                assertEquals(1, client.getState());

                assertTrue(client.send("{\"mi\":1}"));
                byte[] frame = readFrame(in);
                while (new String(frame).equals("{\"mi\":100001}"))
                    frame = readFrame(in);
                assertEquals("{\"mi\":1}", new String(frame, "UTF-8"));

                byte[] reply = EncryptedSocket.encrypt("{\"code\":2}".getBytes("UTF-8"));
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
                String got = "{}";
                for (int i = 0; i < 200 && got.equals("{}"); i++) {
                    Thread.sleep(10);
                    got = client.receive();
                }
                assertEquals("{\"code\":2}", got);
            }
            client.close();
            assertEquals(-1, client.getState());
        }
    }

    @Test
    public void hexRoundTripAndBadKey() {
        assertEquals("00FF10", EncryptedSocket.bytesToHex(EncryptedSocket.hexToBytes("00FF10")));
        assertNull(EncryptedSocket.hexToBytes("ABC"));
        EncryptedSocket.setKey("short");
        assertNull(EncryptedSocket.encrypt(new byte[] {1}));
    }
}
