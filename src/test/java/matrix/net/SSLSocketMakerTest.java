/*
 * Checks SSLSocketMaker and TrustEveryone against a local gateway that GatewayRule starts once for
 * the class, using that rule's keystore. The tests cover a completed handshake, makers keeping
 * separate keystores, the error after every attempt to open a keystore fails, and a TLS context
 * whose only trust manager is TrustEveryone.
 */
package matrix.net;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.SSLSocket;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.ssl.SSLContext;

import webpay.gateway.GatewayRule;

public class SSLSocketMakerTest {
	private static final String KEYSTORE = GatewayRule.KEYSTORE;
	@ClassRule
	public static GatewayRule gateway = new GatewayRule();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void socketCompletesHandshake() throws Exception {
		SSLSocket socket = new SSLSocketMaker(KEYSTORE, null, "webpay").getSocket(InetAddress.getByName("127.0.0.1"), gateway.getPort());
		// The negotiated session must be TLSv1.3.
		assertEquals("TLSv1.3", socket.getSession().getProtocol());
		socket.close();
	}

	@Test
	public void eachMakerKeepsItsOwnKeystore() throws Exception {
		// Writes a valid but empty JKS keystore; making a second maker from it must not change the
		// first maker, whose socket must still connect.
		File empty = folder.newFile("empty.jks");
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		FileOutputStream out = new FileOutputStream(empty);
		ks.store(out, "webpay".toCharArray());
		out.close();
		SSLSocketMaker maker = new SSLSocketMaker(KEYSTORE, null, "webpay");
		new SSLSocketMaker(empty.getPath(), null, "webpay");
		maker.getSocket(InetAddress.getByName("127.0.0.1"), gateway.getPort()).close();
	}

	@Test
	public void wrongPassphraseFailsAfterEveryType() throws Exception {
		try {
			// With no type given and a wrong passphrase, every attempt fails and the exception
			// carries this fixed message naming the path.
			SSLSocketMaker.openKeyStore(KEYSTORE, null, "wrong".toCharArray());
			fail("opened");
		} catch (KeyStoreException e) {
			assertEquals("Multiple attempts to open the keystore '" + KEYSTORE + "' have failed.", e.getMessage());
		}
	}

	@Test
	public void trustEveryoneTrustsAnUnknownCertificate() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		// No key managers and one TrustEveryone trust manager: the handshake must still succeed
		// against the gateway's certificate.
		ctx.init(null, new TrustEveryone[] { new TrustEveryone() }, null);
		SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", gateway.getPort());
		socket.startHandshake();
		assertTrue(socket.getSession().isValid());
		socket.close();
	}
}
