/*
 * Drives the TestTransaction Swing dialog against the GatewayRule gateway, reaching its private
 * fields by reflection to fill text fields, press buttons and read the result list. Each test gets
 * a new visible dialog whose port field points at the gateway, and the dialog is disposed after
 * it. press clicks a button on the event thread and returns only the rows that the click added, so
 * each block of results is checked on its own.
 */
package webpay.client.test;

import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.List;
import java.awt.TextField;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import webpay.gateway.GatewayRule;

public class TestTransactionTest {
	private static final String KEYSTORE = GatewayRule.KEYSTORE;
	@ClassRule
	public static GatewayRule gateway = new GatewayRule();
	private TestTransaction dialog;

	@Before
	public void openDialog() throws Exception {
		// The dialog is built and shown on the event thread, as Swing requires.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog = new TestTransaction(new JFrame(), false);
				dialog.setVisible(true);
			}
		});
		text("port").setText(String.valueOf(gateway.getPort()));
	}

	@After
	public void closeDialog() {
		dialog.dispose();
	}

	/**
	 * Reads a private field by name; a renamed field fails with NoSuchFieldException.
	 */
	private Object field(String name) throws Exception {
		Field field = TestTransaction.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(dialog);
	}

	private TextField text(String name) throws Exception {
		return (TextField) field(name);
	}

	/** Presses a button and gives the rows it added to the list. */
	private java.util.List press(String button) throws Exception {
		final JButton b = (JButton) field(button);
		// This is java.awt.List, the dialog's result list; java.util.List is written in full
		// elsewhere.
		List list = (List) field("resultList");
		// The count before the click marks where the new rows start.
		int before = list.getItemCount();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
		// The rows are read after invokeAndWait has returned, once the click's handler has run on
		// the event thread.
		String[] items = list.getItems();
		return Arrays.asList(items).subList(before, items.length);
	}

	@Test
	public void purchaseThenRefund() throws Exception {
		text("certificate").setText(KEYSTORE);
		java.util.List rows = press("execute");
		// A purchase adds a header, the reference now also in the originalRef field, the result
		// and six more rows: nine in all.
		assertEquals("-------- Purchase -----------------", rows.get(0));
		String ref = text("originalRef").getText();
		assertEquals("Transaction Reference: " + ref, rows.get(1));
		assertEquals("Result: APPROVED", rows.get(2));
		assertEquals(9, rows.size());

		((Checkbox) field("refund")).setState(true);
		// With refund ticked, the dialog refunds the reference in originalRef, then puts the
		// refund's own reference there.
		rows = press("execute");
		assertEquals("-------- Refund -------------------", rows.get(0));
		assertEquals("Result: APPROVED", rows.get(2));
		assertFalse(ref.equals(text("originalRef").getText()));
	}

	@Test
	public void failuresAreListedAsTraces() throws Exception {
		text("certificate").setText(KEYSTORE);
		// A wrong passphrase gives an exception header and the KeyStoreException trace as the
		// first rows.
		text("passphrase").setText("wrong");
		java.util.List rows = press("execute");
		assertEquals("-------- Exception -----------------", rows.get(0));
		assertTrue(((String) rows.get(1)).startsWith("java.security.KeyStoreException: Multiple attempts"));

		text("passphrase").setText("webpay");
		text("gateway").setText("127.0.0.2");
		// With an unreachable gateway the exception header is the second row, and the last eight
		// rows list the result fields, all null, from Transaction Reference to Settlement Date.
		rows = press("execute");
		assertEquals("-------- Exception -----------------", rows.get(1));
		assertTrue(((String) rows.get(2)).startsWith("java.net.ConnectException"));
		assertEquals("Transaction Reference: null", rows.get(rows.size() - 8));
		assertEquals("Settlement Date: null", rows.get(rows.size() - 1));
	}

	@Test
	public void fileChooserFillsCertificate() throws Exception {
		final JFileChooser chooser = (JFileChooser) field("fc");
		final JButton select = (JButton) field("selectFile");
		// invokeLater, not invokeAndWait, so the test thread is not held while the chooser is
		// open.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				select.doClick();
			}
		});
		// Polls until the chooser shows, about ten seconds at most.
		for (int i = 0; i < 100 && !chooser.isShowing(); i++) {
			Thread.sleep(100);
		}
		assertTrue(chooser.isShowing());
		final File file = new File(KEYSTORE).getAbsoluteFile();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		// An empty task queued behind the approval returns only once the events it queued have
		// run, so the certificate field has been filled by then.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals(file.getPath(), text("certificate").getText());
	}
}
