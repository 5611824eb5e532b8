package webpay.client;

import static org.junit.Assert.*;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketConnectorTest {
	private static final SocketConnector[] CONNECTORS = { new NonThreadedSocketConnector(), new ThreadedSocketConnector() };

	@Test
	public void connectsToListeningPort() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		for (int i = 0; i < CONNECTORS.length; i++) {
			Socket socket = CONNECTORS[i].connect(InetAddress.getLoopbackAddress(), server.getLocalPort(), 5000);
			assertTrue(socket.isConnected());
			socket.close();
		}
		server.close();
	}

	@Test
	public void refusingPortGivesTheRefusal() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		int port = server.getLocalPort();
		server.close();
		for (int i = 0; i < CONNECTORS.length; i++) {
			try {
				CONNECTORS[i].connect(InetAddress.getLoopbackAddress(), port, 5000);
				fail("connected");
			} catch (ConnectException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Connection refused"));
			}
		}
	}
}
