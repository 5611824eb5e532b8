package matrix.net;

import com.sun.net.ssl.X509TrustManager;

import java.security.cert.X509Certificate;

/**
 *  This class is used to verify SSL certificates.  This particular implementation
 * simply trusts each and every certificate sent to it.  This, of course, is 
 * neither safe or practical for real implementations, but is convenient for
 * testing as it give the tester the ability to ignore the authentication step
 * entirely. <P>
 * Assign an instance of this object to any instance of SSLContext before
 * creating keys, as follows; <P>
 * <UL><LI>ssl_context_instance.init(
 * 	(KeyManager[])kmf.getKeyManagers(),
 * 		new TrustEveryone[] { new TrustEveryone() },
 * 	randomkey);
 *
 */
public class TrustEveryone implements X509TrustManager
{

	/** Whether or not this object displays data to the system console when doing it's stuff */
protected boolean mVerbose= false;

public boolean isClientTrusted(java.security.cert.X509Certificate[] certchain) 
{
		if (mVerbose) {
			int			numCerts= 0;
			if (certchain != null) {
				numCerts= certchain.length;
			}
			System.out.println("TrustEveryone Trust Manager: Trusting the following " + numCerts + " client certificates...");
			for (int i= 0; i<numCerts; ++i) {
				System.out.println("Cert " + (i+1) + ":");
				System.out.println(certchain[i]);
			}
			return true;
		}
		else {
			return true;
		}

	}

public boolean isServerTrusted(java.security.cert.X509Certificate[] certchain) 
{
		if (mVerbose) {
			int			numCerts= 0;
			if (certchain != null) {
				numCerts= certchain.length;
			}
			System.out.println("TrustEveryone Trust Manager: Trusting the following " + numCerts + " server certificates...");
			for (int i= 0; i<numCerts; ++i) {
				System.out.println("Cert " + (i+1) + ":");
				System.out.println(certchain[i]);
			}
			return true;
		}
		else {
			return true;
		}

	}


//
// GetAcceptedIssuers
// @return The accepted issuer certificates. (none used -> returns an empty array)
//
public java.security.cert.X509Certificate[] getAcceptedIssuers()
{
		if (mVerbose) {
			System.out.println("TrustEveryone Trust Manager: Fetching accepted issuers... none returned.");
		}
		return new X509Certificate[0];
	}

}
