/*
 * Runs both SocketConnector implementations against loopback servers: a listening port, a port
 * just freed so the connection is refused, and a server whose backlog is full so the threaded
 * connector times out. The last test then checks that a connection completing after that timeout
 * is closed and not left open.
 */
package webpay.client;

import static org.junit.Assert.*;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class SocketConnectorTest {
	/**
	 * Both connectors are put through the same tests.
	 */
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
		// Closing the server frees the port, so a connect to it is refused with a
		// ConnectException.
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

	/**
	 * A server whose accept queue is full answers only once it accepts again: the threaded
	 * connector has given up by then, and the socket that connects late is closed.
	 */
	@Test
	public void socketConnectingAfterTheTimeoutIsClosed() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// A backlog of 1 lets the queue fill after a few connections that are never accepted.
		ServerSocket server = new ServerSocket(0, 1, loopback);
		int queued = 0;
		try {
			// Connects until one times out after 200 ms, counting how many the queue took.
			while (true) {
				new Socket().connect(new InetSocketAddress(loopback, server.getLocalPort()), 200);
				queued++;
			}
		} catch (SocketTimeoutException full) {
		}
		try {
			// The threaded connector gives up after 200 ms with a ConnectException "Connection
			// timed out", not a SocketTimeoutException.
			new ThreadedSocketConnector().connect(loopback, server.getLocalPort(), 200);
			fail("connected");
		} catch (ConnectException e) {
			assertEquals("Connection timed out", e.getMessage());
		}
		// Accepting the queued sockets frees the queue, so the connector's pending attempt
		// completes and is accepted next.
		for (int i = 0; i < queued; i++) {
			server.accept().close();
		}
		server.setSoTimeout(10000);
		Socket late = server.accept();
		late.setSoTimeout(5000);
		// A read of -1 is end of stream: the connector closed the late socket.
		assertEquals(-1, late.getInputStream().read());
		server.close();
	}
}
