/*
 * Exercises TransactionBundle's line protocol: reading a bundle from a reader up to an END line,
 * refusing HTTP requests and input with no fields, checking required names given as a semicolon
 * list or an array, the note added by markAsTest, and the three string forms of a bundle.
 */
package webpay.net;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.ProtocolException;

import org.junit.Test;

public class TransactionBundleTest {

	private static BufferedReader reader(String text) {
		return new BufferedReader(new StringReader(text));
	}

	@Test
	public void readsReplyUpToEnd() throws Exception {
		// The leading blank lines, the padded value and the noise line with no '=' must not
		// disturb parsing, and reading stops at the first END, leaving NEXT=1 and the lower-case
		// end for a later read.
		BufferedReader br = reader("\r\n\r\nTxnReference=42\r\nRESULT=APPROVED\r\nresponsecode= 00 \r\nRESPONSETEXT=Approved\r\n"
				+ "AUTHCODE=123456\r\nPREAUTHNUMBER=9\r\nDETAIL=d\r\nnoise\r\nEND\r\nNEXT=1\r\nend\r\n");
		TransactionBundle bundle = TransactionBundle.getTransactionBundle(br);
		assertEquals("42", bundle.getTxnReference());
		// Lookups ignore case, since the name arrived as TxnReference.
		assertEquals("42", bundle.get("txnreference"));
		assertEquals("APPROVED", bundle.getResult());
		// The value arrived as " 00 " under a lower-case name, so it must be trimmed.
		assertEquals("00", bundle.getResonseCode());
		assertEquals("Approved", bundle.getResponseText());
		assertEquals("123456", bundle.getAuthorisationCode());
		assertEquals("9", bundle.getPreAuthNumber());
		assertEquals("d", bundle.getDetail());
		assertNull(bundle.getError());
		// Seven name=value lines come before END, and the noise line adds no name.
		assertEquals(7, bundle.getNames().length);
		// The same reader carries on after the first END, and the lower-case end closes this
		// second bundle.
		assertEquals("1", TransactionBundle.getTransactionBundle(br).get("NEXT"));
	}

	@Test
	public void refusesHttpAndNoData() throws Exception {
		try {
			TransactionBundle.getTransactionBundle(reader("GET / HTTP/1.0\r\n\r\n"));
			fail("HTTP accepted");
		} catch (ProtocolException e) {
			// Greater than zero, not merely found, so the message must have text before this
			// phrase.
			assertTrue(e.getMessage().indexOf("System does not accept HTTP requests") > 0);
		}
		// Empty input and an END with no fields before it both count as no data.
		String[] empty = { "", "END\r\n" };
		for (int i = 0; i < empty.length; i++) {
			try {
				TransactionBundle.getTransactionBundle(reader(empty[i]));
				fail("no data accepted");
			} catch (IOException e) {
				assertEquals("No data for TransactionBundle.", e.getMessage());
			}
		}
	}

	@Test
	public void checkFields() {
		TransactionBundle bundle = new TransactionBundle("CLIENTID=1;TRANSACTIONTYPE=PURCHASE");
		// Names in the semicolon list match whatever their case.
		assertTrue(bundle.checkFields("clientid;TransactionType"));
		assertFalse(bundle.checkFields("CLIENTID;CARDDATA"));
		assertTrue(bundle.checkFields(new String[] { "CLIENTID" }));
		assertFalse(bundle.checkFields(new String[] { "CLIENTID", "CARDDATA" }));
	}

	@Test
	public void markAsTestAddsItsNoteOnce() {
		TransactionBundle bundle = new TransactionBundle();
		bundle.markAsTest();
		assertEquals("TEST TRANSACTION", bundle.getResponseText());
		bundle.put("RESPONSETEXT", "Approved");
		// Once the note is present, further calls must not append it again.
		bundle.markAsTest();
		bundle.markAsTest();
		assertEquals("Approved - TEST TRANSACTION", bundle.getResponseText());
	}

	@Test
	public void underscoreNamesOnlyInLogString() {
		TransactionBundle bundle = new TransactionBundle();
		bundle.put("_CARDDATA", "4564");
		bundle.put("RESULT", "APPROVED");
		bundle.put("END", "x");
		bundle.put("RESULT2", "y");
		bundle.put("RESULT2", null);
		// Only RESULT appears, because toString leaves out the underscore name, the END entry and
		// RESULT2 after its null put.
		assertEquals("RESULT=APPROVED\r\n", bundle.toString());
		assertTrue(bundle.toLogString().indexOf("_CARDDATA=4564\r\n") >= 0);
		// Two CRLFs come before the fields, and END and a blank line follow them.
		assertEquals("\r\n\r\nRESULT=APPROVED\r\nEND\r\n\r\n", bundle.toEndString());
	}
}
