package matrix.net;

import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManagerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import matrix.log.Log;
import matrix.tools.SecurePool;

/**
 *  This class creates SSL client sockets, using the keys and trusted
 * certificates of a keystore.
 */
public class SSLSocketMaker
{
	private SSLSocketFactory sslFactory= null;
	private static SecureRandom randomkey= null;

	static {
		try {
			randomkey= SecurePool.getSecureRandom();
		}
		catch(Exception ex) {
			randomkey= null;
		}

	}


	private static final String SSL_TYPE= "TLS";
	private static final String TRUST_MANAGER_INSTANCE= "SunX509";
	private static final String KEY_MANAGER_INSTANCE= "SunX509";
	private static final String KEYSTORE_TYPE= "JKS";
	private static final String EXPLODED= "getSocketFactory() exploded ";
	private static final String GET_SOCKET= "SSLSocketMaker->getSocket(): ";
	private static final String PKCS12_ENDING= ".p12";
	private static final String PKCS12_TYPE= "PKCS12";
	private static final String JKS_ENDING= ".jks";
	private static final String JKS_TYPE= "JKS";
	private static final String ERR_MULTI_TRIES= "Multiple attempts to open the keystore '";
	private static final String ERR_HAVE_FAILED= "' have failed.";

    private String          certificatePath= null;
    private String          storeType= null;
    private char[]          passphrase = null;
	private SSLContext ctx
	= null;
	private KeyManagerFactory kmf
	= null;
	private TrustManagerFactory tmf
	= null;
	private KeyStore ks
	= null;



    /**
     * Class constructor.
     * @param certPath File path to the certificate keystore.
     * @param storeType Type of the keystore, or null for unknown.
     * @param pw Password for access to the certificate keystore.
     */
    public SSLSocketMaker(String certPath, String storeType, String pw) throws Exception
    {
        this.certificatePath = certPath;
		this.storeType= storeType;
        this.passphrase = pw.toCharArray();
        this.sslFactory= getSocketFactory();
    }


    private SSLSocketFactory getSocketFactory() throws Exception
    {
        try {
			    ctx= SSLContext.getInstance(SSL_TYPE);
					tmf= TrustManagerFactory.getInstance(TRUST_MANAGER_INSTANCE);
				 kmf= KeyManagerFactory.getInstance(KEY_MANAGER_INSTANCE);
					ks= openKeyStore(certificatePath, storeType, passphrase);
					tmf.init(ks);
			    kmf.init(ks, passphrase);
					ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), randomkey);
					return  ctx.getSocketFactory();
        } catch (Exception ex) {
						Log.event(Log.CRITICAL, this, new Object[] { EXPLODED, ex });
						throw ex;
        }
    }

    public SSLSocket getSocket(InetAddress host, int port) throws IOException {
        SSLSocket sock = (SSLSocket)this.sslFactory.createSocket(host,port);
        try {
            sock.startHandshake();
        } catch (IOException ex) {
            sock.close();
            throw ex;
        }
	     Log.event(Log.DETAIL, this, GET_SOCKET + sock.toString());
		  return sock;
    }

	 /**
		* Open a java.security.KeyStore type object, based on the passed parameters (store type and type specific parameters)
        * @param storePath File path to the keystore.
        * @param storeType One of "JKS", "PKCS12" or null for unknown
        * @param storePass Password (pass-phrase) to open the keystore.
        * @globals No globals changed.
		  * @exception java.security.GeneralSecurityException Thrown as it would be thrown for an
		  *                                                java.security.KeyStore.load().
		  * @exception java.io.IOException Passed through from java.security.KeyStore.load().
        */
		public static KeyStore openKeyStore(String storePath, String storeType, char[] storePass)
		throws GeneralSecurityException, IOException
		{
			return openKeyStore(storePath, storeType, storePass, true);
		}


	 /**
		* Open a java.security.KeyStore type object, based on the passed parameters (store type and type specific parameters)
        * @param storePath File path to the keystore.
        * @param storeType One of "JKS", "PKCS12" or null for unknown
        * @param storePass Password (pass-phrase) to open the keystore.
        * @param tryAllPossibleForNullType whether the default, "JKS" and "PKCS12" types are tried
        *        as well when the first guessed type fails
        * @globals No globals changed.
		  * @exception java.security.GeneralSecurityException Thrown as it would be thrown for an
		  *                                                java.security.KeyStore.load().
		  * @exception java.io.IOException Passed through from java.security.KeyStore.load().
        */
		public static KeyStore openKeyStore(String storePath, String storeType, 
												  char[] storePass, boolean tryAllPossibleForNullType) 
		throws GeneralSecurityException, IOException
		{
			java.util.Vector	storeTypes= new java.util.Vector();
			String		defType= KeyStore.getDefaultType();
			KeyStore		ks= null;
			if (storeType != null) {
				storeTypes.addElement(storeType);
			}
			else {
				if (storePath.toLowerCase().endsWith(PKCS12_ENDING)) {
					storeTypes.addElement(PKCS12_TYPE);
				}
				else if (storePath.toLowerCase().endsWith(JKS_ENDING)) {
					storeTypes.addElement(JKS_TYPE);
				}
				else {
					storeTypes.addElement(defType);
				}
			}
			if (tryAllPossibleForNullType) {
				addToVector(defType, storeTypes);
				addToVector(JKS_TYPE, storeTypes);
				addToVector(PKCS12_TYPE, storeTypes);
			}
			if (tryAllPossibleForNullType) { // try each candidate type in turn until one loads
				ks= null;
				Throwable firstError= null; // the failure of the first type tried, the cause given
				int sz= storeTypes.size();
				for (int x= 0; (x<sz) && (ks == null); ++x) {
					try {
						ks= loadKeyStore(storePath, (String)storeTypes.elementAt(x), storePass);
					}
					catch(Throwable ex) {
						ks= null; // go on with the next type
						if (firstError == null) {
							firstError= ex;
						}
					}
				}
            if (ks == null) {
                throw new KeyStoreException(ERR_MULTI_TRIES + storePath + ERR_HAVE_FAILED, firstError);
            }
			}
			else { 
				ks= loadKeyStore(storePath, (String)storeTypes.elementAt(0), storePass);
			}
			return ks;
		}

	
	 /**
		* Create a java.security.KeyStore type object, based on the passed parameters (store type and type specific parameters)
        * @param storePath File path to the keystore.
        * @param storeType One of "JKS", "PKCS12" or null for unknown
        * @param storePass Password (pass-phrase) to open the keystore.
        * @globals No globals changed.
		  * @exception java.security.GeneralSecurityException Thrown as it would be thrown for an
		  *                                                java.security.KeyStore.load().
		  * @exception java.io.IOException Passed through from java.security.KeyStore.load().
        */
		public static KeyStore loadKeyStore(String storePath, String storeType, 
												  char[] storePass) 
		throws GeneralSecurityException, IOException
		{
			KeyStore		ks= null;
			if (storeType != null) {
				ks= KeyStore.getInstance(storeType);
			}
			else {
				ks= KeyStore.getInstance(KeyStore.getDefaultType());
			}
			FileInputStream in= new FileInputStream(storePath);
			try {
				ks.load(in, storePass);
			}
			finally {
				in.close();
			}
		
			return ks;
		}
	
	 /**
		* Add a string to a vector, unless the vector already holds a string
		* equal to it (ignoring case).
        */
		public static void addToVector(String elem, java.util.Vector theCollection)
		{
			if ((theCollection != null) && (elem != null)) {
				boolean		found= false;
				int			sz= theCollection.size();
				for (int x= 0; (x<sz) && !found; ++x) {
					Object currElem= theCollection.elementAt(x);
					if ((currElem != null) && (currElem instanceof String)) {
						if (elem.equalsIgnoreCase((String)currElem)) {
							found= true;
						}
					}
				}
				if (!found) {
					theCollection.addElement(elem);
				}
			}
		}
	

}
