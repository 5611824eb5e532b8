package webpay.client;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import matrix.log.Log;

public class ThreadedSocketConnector implements SocketConnector {

	private static final String CONNECTION_TIMED_OUT = "Connection timed out";
	private static final String CONNECT_TIMEOUT_AFTER = CONNECTION_TIMED_OUT + " after ";
	private static final String CONNECT_TIMEOUT_AFTER_MS = "ms";
	private static final String CONNECT_SUCCESS = "Connection Successful";
	private static final String THIS = "webpay.client.ThreadedSocketConnector";

	/**
	 * Connects to the given <tt>inet</tt> with the given <tt>port</tt> and the given <tt>timeout</tt>.
	 */
	public Socket connect(InetAddress inet, int port, long timeout)
		throws IOException {

		ConnectorThread t = new ConnectorThread(this, inet, port);
		t.start();
		try {
			t.join(timeout);
		} catch (InterruptedException e) {
			Log.event(Log.TRACE, this, "Join Interrupted!");
		}

		if (!t.isConnected()) {
			t.close();
			// rethrow the error from the connecting thread, if there was one
			if (t.getError() != null )
				throw t.getError();
			Log.event(Log.TRACE, THIS, CONNECT_TIMEOUT_AFTER + timeout + CONNECT_TIMEOUT_AFTER_MS);
			throw new ConnectException(CONNECTION_TIMED_OUT);

		} else {
			Log.event(Log.TRACE, THIS, CONNECT_SUCCESS);
			return t.getSocket();
		}
	}

	/**
	 * Small thread class that just tries to connect and quit in a timely manner.
	 * Its state is read and written under its lock; a socket that connects after close() is closed.
	 */
	private static class ConnectorThread extends Thread {
		private boolean mConnected;
		private boolean mClosed = false;

		InetAddress inet;
		IOException mException = null;
		int port = 0;

		private Socket socket = null;
		private final ThreadedSocketConnector connector;

		public ConnectorThread(final ThreadedSocketConnector connector, InetAddress inet, int port) {
			super();
			this.connector = connector;
			this.mConnected = false;
			this.inet = inet;
			this.port = port;
		}

		public void run() {
			try {
				Socket s = new Socket(inet, port);
				synchronized (this) {
					socket = s;
					mConnected = true;
					if (mClosed) {
						close();
					}
				}
			} catch (IOException x) {
				synchronized (this) {
					mException = x;
					mConnected = false;
				}
			}
		}

		public synchronized boolean isConnected() {
			return mConnected;
		}

		public synchronized Socket getSocket() {
			return socket;
		}

		public synchronized void close() {
			mClosed = true;
			try {
				socket.close();
				socket = null;
			} catch (Exception ignoredBecauseDontCare) {
			}
		}

		public synchronized IOException getError() {
			return mException;
		}
	}
}
