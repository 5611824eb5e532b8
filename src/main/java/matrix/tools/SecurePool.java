package matrix.tools;

import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * Utility class for keeping secure random generators cached for future use
 */
public class SecurePool
{
	private static Hashtable	cache = new Hashtable();

/**
 * @return a secure random generator from the cache under a generic name
 */
public static SecureRandom getSecureRandom()
{
	return getSecureRandom("default");
}

/**
 * @param objectKey  - access a random generator from a common pool 
 * @return a secure random generator
 */
public static synchronized SecureRandom getSecureRandom(Object objectKey) {
	try{
		SecureRandom sr = (SecureRandom)cache.get(objectKey);
		if(sr==null){
			sr = SecureRandom.getInstance("SHA1PRNG");
			cache.put(objectKey, sr);
		}

		return sr;
	}catch(Exception e){
		System.out.println("matrix.tools.SecurePool Error generating secure random: "+e.getMessage());
	}
	return null;
}

}
