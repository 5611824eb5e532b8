package webpay.gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import matrix.net.SSLSocketMaker;
import webpay.net.TransactionBundle;

/**
 * Stand-in for the payment gateway that webpay.client.Webpay talks to; not the real gateway.
 * An SSL server on 127.0.0.1 that speaks the TransactionBundle protocol: the first message gets a
 * new transaction reference (or, for STATUS, the reply kept for its reference), the second message,
 * carrying that reference, gets the result. Every transaction is approved, except a REFUND whose
 * ORIGINALTXNREF is no purchase approved here.
 * Usage: StandInGateway [port [keystore [passphrase]]], by default 3007 stubs/webpay.jks webpay.
 */
public class StandInGateway implements Runnable {
	private static final String TXNREFERENCE = "TXNREFERENCE";
	private static final String TRANSACTIONTYPE = "TRANSACTIONTYPE";
	private static final String STATUS = "STATUS";
	private static long lastReference = System.currentTimeMillis();

	private ServerSocket server;
	/** Replies by transaction reference, kept for STATUS */
	private Hashtable replies = new Hashtable();
	/** Approved purchases by transaction reference, that a refund may name */
	private Hashtable purchases = new Hashtable();

	public StandInGateway(int port, String keyStore, String passphrase) throws Exception {
		KeyStore ks = SSLSocketMaker.loadKeyStore(keyStore, "JKS", passphrase.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, passphrase.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Accepts connections until the server socket is closed, serving each in its own thread.
	 */
	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}).start();
			}
		} catch (IOException e) {
			System.out.println("Gateway stopped: " + e.getMessage());
		}
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			try {
				TransactionBundle request = TransactionBundle.getTransactionBundle(br);
				TransactionBundle reply = new TransactionBundle();
				String type = request.get(TRANSACTIONTYPE);
				if (!request.checkFields("CLIENTID;" + TRANSACTIONTYPE)) {
					reply.put("ERROR", "CLIENTID and TRANSACTIONTYPE are required");
				} else if (STATUS.equalsIgnoreCase(type)) {
					String ref = request.getTxnReference();
					if (ref != null && replies.get(ref) != null) {
						reply = (TransactionBundle) replies.get(ref);
					} else {
						reply.put("ERROR", "No transaction with reference " + ref);
					}
				} else {
					String ref = newReference();
					reply.put(TXNREFERENCE, ref);
					send(out, reply);
					TransactionBundle second = TransactionBundle.getTransactionBundle(br);
					if (ref.equals(second.getTxnReference())) {
						reply = complete(request, ref);
					} else {
						reply = new TransactionBundle();
						reply.put("ERROR", "Expected reference " + ref);
					}
				}
				send(out, reply);
				System.out.println(type + " " + reply.getTxnReference() + ": " + reply.toString().replace("\r\n", " "));
			} catch (ProtocolException e) {
				out.write(e.getMessage().getBytes());
				out.flush();
			}
		} catch (IOException e) {
			System.out.println("Connection failed: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Works out the result of a transaction and keeps it for STATUS.
	 */
	private TransactionBundle complete(TransactionBundle request, String ref) {
		String type = request.get(TRANSACTIONTYPE);
		String original = request.get("ORIGINALTXNREF");
		boolean approved = !"REFUND".equalsIgnoreCase(type) || (original != null && purchases.get(original) != null);
		TransactionBundle reply = new TransactionBundle();
		reply.put(TXNREFERENCE, ref);
		reply.put("RESULT", approved ? "APPROVED" : "DECLINED");
		reply.put("RESPONSECODE", approved ? "00" : "12");
		reply.put("RESPONSETEXT", approved ? "Approved" : "Declined: no approved purchase " + original);
		reply.markAsTest();
		if (approved) {
			reply.put("AUTHCODE", ref.substring(ref.length() - 6));
		}
		reply.put("SETTLEMENTDATE", new SimpleDateFormat("yyyyMMdd").format(new Date()));
		if (approved && "PURCHASE".equalsIgnoreCase(type)) {
			purchases.put(ref, reply);
		}
		replies.put(ref, reply);
		return reply;
	}

	private static synchronized String newReference() {
		return String.valueOf(++lastReference);
	}

	private static void send(OutputStream out, TransactionBundle bundle) throws IOException {
		out.write(bundle.toEndString().getBytes());
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3007;
		String keyStore = args.length > 1 ? args[1] : "stubs/webpay.jks";
		String passphrase = args.length > 2 ? args[2] : "webpay";
		StandInGateway gateway = new StandInGateway(port, keyStore, passphrase);
		System.out.println("Stand-in payment gateway listening on 127.0.0.1:" + gateway.getPort());
		gateway.run();
	}
}
