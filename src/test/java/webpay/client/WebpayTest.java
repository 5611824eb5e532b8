/*
 * Exercises Webpay transactions against the GatewayRule gateway and against a hand-made TLS
 * server. webpay builds a client with fixed card data and amount, and execute also sends it, with
 * an original reference. Tests cover purchase then refund, a declined refund, a status request,
 * server failover, no reachable server, a gateway error, and the retry as STATUS when the
 * connection drops after the second message.
 */
package webpay.client;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.ClassRule;
import org.junit.Test;

import matrix.net.SSLSocketMaker;
import webpay.gateway.GatewayRule;
import webpay.net.TransactionBundle;

public class WebpayTest {
	private static final String KEYSTORE = GatewayRule.KEYSTORE;
	@ClassRule
	public static GatewayRule gateway = new GatewayRule();

	/**
	 * Builds without executing; servers and type may be null, and the tests below pass both.
	 */
	static Webpay webpay(String type, String[] servers, int port) throws Exception {
		Webpay webpay = new Webpay("10000000", KEYSTORE, "webpay");
		webpay.setServers(servers);
		webpay.setPort(port);
		webpay.put("TRANSACTIONTYPE", type);
		webpay.put("CARDDATA", "4564456445644564");
		webpay.put("TOTALAMOUNT", "10.08");
		return webpay;
	}

	static Webpay execute(String type, String originalRef) throws Exception {
		Webpay webpay = webpay(type, new String[] { "localhost" }, gateway.getPort());
		webpay.put("ORIGINALTXNREF", originalRef);
		webpay.execute();
		return webpay;
	}

	@Test
	public void purchaseThenRefundAreApproved() throws Exception {
		Webpay purchase = execute("PURCHASE", null);
		// get accepts the field name in either case, as lower-case result here and RESULT below
		// both return the result.
		String ref = purchase.get("TXNREFERENCE");
		assertNotNull(ref);
		assertEquals("APPROVED", purchase.get("result"));
		assertEquals("Approved - TEST TRANSACTION", purchase.getBundle().getResponseText());
		assertNotNull(purchase.getBundle().getAuthorisationCode());
		assertTrue(Arrays.asList(purchase.getResponseNames()).contains("SETTLEMENTDATE"));

		// This constructor takes the keystore type explicitly, and setPort also accepts the port
		// as a String.
		Webpay refund = new Webpay("10000000", KEYSTORE, "JKS", "webpay");
		refund.setServers(new String[] { "127.0.0.1" });
		refund.setPort(String.valueOf(gateway.getPort()));
		refund.put("TRANSACTIONTYPE", "REFUND");
		refund.put("ORIGINALTXNREF", ref);
		refund.execute();
		assertEquals("APPROVED", refund.get("RESULT"));
		// The refund gets its own reference, not the purchase's.
		assertFalse(ref.equals(refund.get("TXNREFERENCE")));
	}

	@Test
	public void refundOfUnknownReferenceIsDeclined() throws Exception {
		Webpay refund = execute("REFUND", "12345");
		assertEquals("DECLINED", refund.get("RESULT"));
		assertNull(refund.getBundle().getAuthorisationCode());
	}

	@Test
	public void statusIsAnsweredAfterTheFirstStep() throws Exception {
		String ref = execute("PURCHASE", null).get("TXNREFERENCE");
		Webpay status = webpay("STATUS", new String[] { "localhost" }, gateway.getPort());
		status.put("TXNREFERENCE", ref);
		status.execute();
		assertEquals(ref, status.get("TXNREFERENCE"));
		assertEquals("APPROVED", status.get("RESULT"));
		// Reads the private sslSocket by reflection to check that execute closed the connection
		// after the status reply.
		Field socket = Webpay.class.getDeclaredField("sslSocket");
		socket.setAccessible(true);
		assertTrue(((Socket) socket.get(status)).isClosed());
	}

	@Test
	public void unreachableServersAreSkipped() throws Exception {
		Webpay webpay = webpay("PURCHASE", new String[] { "127.0.0.2", "127.0.0.1" }, gateway.getPort());
		webpay.execute();
		assertEquals("APPROVED", webpay.get("RESULT"));
	}

	@Test
	public void noServerGivesConnectException() throws Exception {
		// A null server list and a list of one unreachable address must both end in
		// ConnectException.
		String[][] lists = { null, { "127.0.0.2" } };
		for (int i = 0; i < lists.length; i++) {
			try {
				webpay("PURCHASE", lists[i], gateway.getPort()).execute();
				fail("connected");
			} catch (ConnectException expected) {
			}
		}
	}

	@Test
	public void gatewayErrorGivesTxnReferenceError() throws Exception {
		// A null transaction type draws an error from the gateway: execute throws a plain
		// IOException, not a ConnectException, and still stores ERROR.
		Webpay webpay = webpay(null, new String[] { "localhost" }, gateway.getPort());
		try {
			webpay.execute();
			fail("no error");
		} catch (ConnectException e) {
			fail(e.toString());
		} catch (IOException e) {
			assertEquals("The gateway did not return a transaction reference", e.getMessage());
		}
		assertNotNull(webpay.get("ERROR"));
	}

	/**
	 * A gateway that drops the connection after the second message: execute asks again as STATUS.
	 */
	@Test
	public void failedCompletionAsksForStatus() throws Exception {
		// Builds a TLS server from the same keystore the client uses.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(SSLSocketMaker.openKeyStore(KEYSTORE, null, "webpay".toCharArray()), "webpay".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		final ServerSocket server = ctx.getServerSocketFactory().createServerSocket(0);
		// Slots 0 and 1 hold the type sent on each of the two connections; slot 2 holds any
		// IOException text, so null means the server saw no error.
		final String[] types = new String[3];
		Thread thread = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 2; i++) {
						Socket socket = server.accept();
						BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						OutputStream out = socket.getOutputStream();
						types[i] = TransactionBundle.getTransactionBundle(br).get("TRANSACTIONTYPE");
						// Echoes the type back as RESULT so the client's final result shows which
						// request was answered.
						out.write(("TXNREFERENCE=7\r\nRESULT=" + types[i] + "\r\nEND\r\n").getBytes());
						out.flush();
						// On the first connection the server reads the client's second message and
						// closes without replying; the client must then reconnect and send STATUS.
						if (i == 0) {
							TransactionBundle.getTransactionBundle(br);
						}
						socket.close();
					}
				} catch (IOException e) {
					types[2] = e.toString();
				}
			}
		};
		thread.start();
		Webpay webpay = webpay("PURCHASE", new String[] { "localhost" }, server.getLocalPort());
		webpay.execute();
		// Waits for the server thread so types is complete before it is checked.
		thread.join(10000);
		server.close();
		assertArrayEquals(new String[] { "PURCHASE", "STATUS", null }, types);
		assertEquals("STATUS", webpay.get("RESULT"));
	}
}
