/*
 * Common contract for opening a connected socket to an address and port within a timeout.
 */
package webpay.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public interface SocketConnector {

	public Socket connect(InetAddress inet, int port, long timeout) throws IOException;
}
