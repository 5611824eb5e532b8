package webpay.gateway;

import java.io.IOException;

import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in gateway on a free port around a test class.
 */
public class GatewayRule extends ExternalResource {
	public static final String KEYSTORE = "stubs/webpay.jks";
	private StandInGateway gateway;

	protected void before() throws Exception {
		gateway = new StandInGateway(0, KEYSTORE, "webpay");
		new Thread(gateway).start();
	}

	protected void after() {
		try {
			gateway.close();
		} catch (IOException ignore) {
		}
	}

	public int getPort() {
		return gateway.getPort();
	}
}
