package webpay.client;

import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManagerFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import matrix.log.Log;
import matrix.net.SSLSocketMaker;
import matrix.tools.Debug;
import matrix.tools.SecurePool;

import webpay.net.TransactionBundle;

public class Webpay {

    private static String getResource(String key) {
        return ResourceBundle.getBundle(RESOURCE).getString(key);
    }

    private static int getResource(String key, int def) {
        String result = ResourceBundle.getBundle(RESOURCE).getString(key);
        try {
            return Integer.parseInt(result);
        }
        catch(Exception ingore) { return def; }
    }

	private SSLSocketFactory sslFactory = null;
    private static SecureRandom randomkey = null;
    private static Hashtable sslSessions = null;
	private int debugLevel = 0;
	private String servers[];
	private String clientID;
	private String certificatePath;
	private String storeType;
	private String certificatePassword;
	private String lastTxnRef = new String();
	private KeyStore ks;
	private SSLContext ctx;
	private KeyManagerFactory kmf;
	private TrustManagerFactory tmf;
	private boolean useSSL = true;
	private SSLSocket sslSocket;
	private Socket socket;
	private BufferedReader br;
	private BufferedOutputStream dos;
	private char[] passphrase;
	private int serverPort;
	private TransactionBundle bundle = new TransactionBundle();
	private TransactionBundle results = new TransactionBundle();
	private static Exception staticException = null;
	private static final String RESOURCE = "webpay/client/Webpay";
	private static final String THIS = "webpay.client.Webpay";
	private static final String OLD_VM_ERROR = "Pre-1.4 JRE Detected, using ThreadedSocketConnector";
	private static final String NEW_VM = "Post-1.4 JRE Detected, using NonThreadedSocketConnector";
	private static SocketConnector socketConnector = null;
	private static String STRONG_CIPHERS[];

	// Integrate jdk dependent socketConnector with webpay.
	// Attempts to instantiate SocketConnector that doesnt run a duplicate thread,
	// falls back to the threaded one if it cant instantiate class.
	static {
	    try {
		socketConnector = new NonThreadedSocketConnector();
		Log.event(Log.DETAIL, THIS, NEW_VM);
		STRONG_CIPHERS = new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA" };
	    }
	    catch (Throwable t) {
		Log.event(Log.DETAIL, THIS, OLD_VM_ERROR);
		socketConnector = new ThreadedSocketConnector();
		STRONG_CIPHERS = new String[] {"SSL_RSA_WITH_3DES_EDE_CBC_SHA" };
	    }
	}

	private static final String ENABLED_PROTOCOLS[] = { "TLSv1" };

	private static final String STATIC_BLOCK_EXCEPTION = getResource("STATIC_BLOCK_EXCEPTION");
	private static final String SSL_HANDSHAKE = getResource("SSL_HANDSHAKE");
	private static final String SSL_PROVIDER = getResource("SSL_PROVIDER");
	private static final String KEYMANAGER_TYPE = getResource("KEYMANAGER_TYPE");
	private static final String TRUSTMANAGER_TYPE = getResource("TRUSTMANAGER_TYPE");
	private static final String CLIENTID_LABEL = getResource("CLIENTID_LABEL");
	private static final String VERSION_LABEL = getResource("VERSION_LABEL");
	private static final String CLIENTTYPE_LABEL = getResource("CLIENTTYPE_LABEL");
	private static final String VERSION = System.getProperty("java.version");
	private static final String CLIENTTYPE = getResource("CLIENTTYPE");
	private static final String TXNREFERENCE_LABEL = getResource("TXNREFERENCE_LABEL");
	private static final String SERVER_ADDRESS_ERROR = getResource("SERVER_ADDRESS_ERROR");
	private static final String CONNECT_ERROR = getResource("CONNECT_ERROR");
	private static final String CONNECT_ERRORS = getResource("CONNECT_ERRORS");
	private static final String TXNREFERENCE_ERROR = getResource("TXNREFERENCE_ERROR");
    private static final long TIMEOUT = getResource("CONNECTION_TIMEOUT",5000);
    private static final int SOCKET_READ_TIMEOUT = getResource("READ_TIMEOUT", 30000);

	private static final String CONNECT_TIMEOUT_AFTER_MS = "ms";
	private static final String CONNECT_TIMEOUT_AFTER = "Connection timed out after ";
	private static final String CONNECTION_TIMED_OUT = "Connection timed out";
	private static final String CONNECT_SUCCESS = "Connection Successful";
	private static final String JKS = "JKS";
	private static final String TRANSACTIONTYPE = "TRANSACTIONTYPE";
	private static final String STATUS = "STATUS";

	/**
	 * Constructor that takes the initial arguments, and sets up the underlying SSL structure.
	 */
	public Webpay(String clientID, String certificatePath, String certificatePassword) throws Exception {
		initWebpay(clientID, certificatePath, JKS, certificatePassword);
	}

	/**
	 * As above but with storeType
	 */
	public Webpay(String clientID, String certificatePath, String storeType, String certificatePassword)
		throws Exception {
		initWebpay(clientID, certificatePath, storeType, certificatePassword);
	}

	/**
	 * Opens the key store, sets up the SSL socket factory and adds the client version labels to the bundle.
	 */
	protected void initWebpay(String clientID, String certificatePath, String storeType, String certificatePassword) throws Exception {
		this.clientID = clientID;
		this.certificatePath = certificatePath;
		this.storeType = storeType;
                this.certificatePassword = certificatePassword;
		passphrase = this.certificatePassword.toCharArray();

		ks = SSLSocketMaker.openKeyStore(certificatePath, this.storeType, passphrase);
		if (staticException != null) {
			throw staticException;
		}

		getSocketFactory();
		bundle.put(VERSION_LABEL, VERSION);
		bundle.put(CLIENTTYPE_LABEL, CLIENTTYPE);
	}


	/**
	 * Gets the SSL socket factory for the certificate path, creating and caching it on first use.
	 */
	private void getSocketFactory() throws Exception {
		// Check for existing values in hash table
		sslFactory = (SSLSocketFactory) sslSessions.get(certificatePath);
		if (sslFactory != null) {
			return;
		}
		// Create certificate store for this identity.
		ctx = SSLContext.getInstance(SSL_HANDSHAKE, SSL_PROVIDER);
		kmf = KeyManagerFactory.getInstance(KEYMANAGER_TYPE);
		tmf = TrustManagerFactory.getInstance(TRUSTMANAGER_TYPE);
		kmf.init(ks, passphrase);
		tmf.init(ks);
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), randomkey);
		sslFactory = ctx.getSocketFactory();

		// Stuff the datastructure in the hash table, so we can use it again quickly.
		sslSessions.put(certificatePath, sslFactory);
	}

	/**
	 * Attempt to connect to the available servers
         *@exception  ConnectException                if all servers fail or servers is null
	 */
	private void connect() throws ConnectException {

		InetAddress inet[] = null;
		Exception lastException = null;
		if (servers == null) {
			throw new ConnectException(SERVER_ADDRESS_ERROR);
		}
		for (int j = 0; j < servers.length; j++) {
			try {
				inet = InetAddress.getAllByName(servers[j]);
			} catch (UnknownHostException uh) {
				Log.event(Log.WARNING, THIS, new Object[]{CONNECT_ERROR, servers[j], uh});
				lastException = uh;
				continue;
			}
			for (int i = 0; i < inet.length; i++) {
				Socket s = null;
				try {
					if (useSSL) {
                    	s = socketConnector.connect(inet[i],serverPort, TIMEOUT);
						sslSocket = (SSLSocket) sslFactory. createSocket(s, servers[j], serverPort, true);
                    		                sslSocket.setEnabledProtocols(ENABLED_PROTOCOLS);
						sslSocket.setEnabledCipherSuites(STRONG_CIPHERS);
                                		sslSocket.setSoTimeout((int) TIMEOUT); // handshake timeout (ms)
						sslSocket.startHandshake();
						sslSocket.setSoTimeout(SOCKET_READ_TIMEOUT); // socket read timeout (ms)
						dos = new BufferedOutputStream(sslSocket.getOutputStream());
						InputStream is = sslSocket.getInputStream();
						br = new BufferedReader(new InputStreamReader(is));
					} else {
                    	socket = socketConnector.connect(inet[i],serverPort, TIMEOUT);
                                socket.setSoTimeout(SOCKET_READ_TIMEOUT); // socket read timeout (ms)
						dos = new BufferedOutputStream(socket.getOutputStream());
						InputStream is = socket.getInputStream();
						br = new BufferedReader(new InputStreamReader(is));
					}
					return;
				} catch (Exception io) {
					Log.event(Log.WARNING, THIS, new Object[]{new StringBuffer().append(CONNECT_ERROR).append(inet[i].getHostAddress()).toString(), io});
					lastException = io;
					try {
						if (s != null) {
							s.close(); // the handshake or setup failed on a connected socket
						}
					} catch (IOException ignore) {
					}
				}
			}
		}
		inet = null;
		if (lastException != null) {
			String s = lastException.getMessage();
			throw new ConnectException(new StringBuffer().append(CONNECT_ERRORS).append(s).toString());
		}
	}

	/**
	 * Sorts out timeout issues by retrying an error STATUS message a number of times before raising fatal IOException.
	 */
	public void execute() throws ConnectException, IOException {
		IOException ioe = null;
		boolean error = false;
		String txnReference = initTransaction();
		if (txnReference == null) {
			throw new IOException(TXNREFERENCE_ERROR);
		}
		if (STATUS.equalsIgnoreCase(bundle.get(TRANSACTIONTYPE))) {
			return;
		}
		try {
			completeTransaction();
			return;
		} catch (IOException ie) {
			error = true;
			ioe = ie;
		}

		if (error) {
			error = false;
            ioe = null;
			put(TRANSACTIONTYPE,STATUS);
			for (int j = 0; j < 3; j++) {
				try {
					initTransaction();
					error = false;
					break;
				} catch (IOException io) {
					error = true;
					ioe = io;
				}
			}
		}
		if (error) {
			throw ioe;
		}
	}

	/**
	 * Initiates the transaction by connecting to the available servers and sending a first message and awaiting a response.
	 *@return                                   txn reference.
	 *@throws  ConnectException                 if connect throws exception
	 *@throws  IOException                      if error read from socket
	 */
	public String initTransaction() throws ConnectException, IOException {
		bundle.put(CLIENTID_LABEL, clientID);
		connect();
		// The connection stays open only for the second message of a transaction: it is closed
		// after an error, a reply without a reference, a STATUS reply or a failed exchange.
		boolean finished = true;
		try {
			sendData(bundle.toEndString());
			TransactionBundle data = TransactionBundle.getTransactionBundle(br);
			if (data.getError() != null) {
				results = data;
				return null;
			}
			lastTxnRef = data.getTxnReference();
			results = data;
			finished = (lastTxnRef == null) || STATUS.equalsIgnoreCase(bundle.get(TRANSACTIONTYPE));
			return lastTxnRef;
		} finally {
			if (finished) {
				try {
					(useSSL ? sslSocket : socket).close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Complete the transaction by sending a txnReference and processing the returned message.
	 * @throws  IOException                      if error read from socket
	 */
	public void completeTransaction() throws IOException {
		try {
			sendData(new TransactionBundle(new StringBuffer().append(TXNREFERENCE_LABEL).append(lastTxnRef).toString()).toEndString());
			results = TransactionBundle.getTransactionBundle(br);
		} finally {
			try {
				br.close();
				dos.close();
			} catch (Exception ignore) {
			}
			try {
				if (useSSL) {
					sslSocket.close();
				} else {
					socket.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Returns the transaction bundle as a character string.
	 *@return                                   the bundle as a string.
	 */
	public String toString() {
		return bundle.toString();
	}

	/**
	 * 
	 * @return Return the current TransactionBundle object, which may be null if no response received.
	 */
	public TransactionBundle getBundle() {
		return results;
	}


	/**
	 * Sets the data into the output stream.
	 * @throws  IOException                      if error sending
	 */
	private void sendData(String data) throws IOException {
		dos.write(data.getBytes());
		dos.flush();
	}

	/**
	 * Insert something in the transaction bundle.
	 *@param  name                              String name of the parameter
	 *@param  value                             String value of the parameter
	 */
	public void put(String name, String value) {
		bundle.put(name, value);
	}

	/**
	 * Looks for the val of a token given its key (name)
	 *@param  name                              name of possible token key (excluding labels)
	 *@return                                   value of the token from the response, or null if there is none
	 */
	public String get(String name) {
		if (results == null) {
			return null;
		}
		return results.get(name);
	}

	/**
	 * Returns an array of all the names in the response
	 * @return  		String array of names, or empty array
	 */
	public String[] getResponseNames() {
		if (results == null) {
			return new String[]{};
		}
		return results.getNames();
	}

	/**
	 * Sets the servers to connect to.
	 *@param  servers                           The new servers value
	 */
	public void setServers(String[] servers) {
		this.servers = servers;
	}

	/**
	 * Sets the server port.
	 *@param  port                              The new port value
	 */
	public void setPort(String port) {
		serverPort = Integer.parseInt(port);
	}

	/**
	 * Sets the server port.
	 *@param  port                              The new port value
	 */
	public void setPort(int port) {
		serverPort = port;
	}

	/**
	 * Sets the debug level.
	 *@param  debugLevel                        The new debugLevel value
	 */
	public void setDebugLevel(int debugLevel) {
		this.debugLevel = debugLevel;
		Debug.setLevel(debugLevel);
	}

	
	static {
		// Initialisation for the secure random number generator and the socket factory cache
		try {
			randomkey = SecurePool.getSecureRandom();
			sslSessions = new Hashtable();
		} catch (Exception e) {
			Log.event(Log.ERROR, THIS, new Object[]{STATIC_BLOCK_EXCEPTION, e});
			staticException = e;
		}
	}
}
