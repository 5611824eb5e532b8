/*
 * Opens a plain TCP socket in the calling thread, blocking until it connects or the timeout ends,
 * then logs success at trace level.
 */
package webpay.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import matrix.log.Log;

public class NonThreadedSocketConnector implements SocketConnector {

    private static final String THIS = "webpay.client.NonThreadedSocketConnector";
    private static final String CONNECT_SUCCESS = "Connection Successful";

	public Socket connect(InetAddress inet, int port, long timeout) throws IOException {

	    Socket socket = new Socket();
	    // The timeout is cast to int milliseconds; zero waits without limit, and a refused or
	    // timed-out connect throws IOException.
	    socket.connect(new InetSocketAddress(inet, port), (int)timeout);
		Log.event(Log.TRACE, THIS, CONNECT_SUCCESS);
		return socket;
	}
}
