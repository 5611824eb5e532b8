/*
 * Builds a dialog where gateway, credential, card and amount fields are filled in, then runs one
 * purchase or refund through Webpay and lists the reply. initComponents lays out the form with
 * AbsoluteLayout at fixed coordinates. The Execute handler copies the field texts into a Webpay
 * request, runs it and appends the named reply fields to resultList, while the "..." button fills
 * the certificate field from a file chooser. Any exception's stack trace goes into the same list.
 * After each run the returned transaction reference is copied into the original-reference field,
 * ready for a follow-up refund, and closing the window ends the whole process.
 */
package webpay.client.test;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

import matrix.tools.StringTools;

import webpay.client.Webpay;

public class TestTransaction extends JDialog {
	/**
	 * One chooser is kept for the dialog's lifetime, so each open starts in the directory last
	 * browsed.
	 */
	private JFileChooser fc = new JFileChooser();
	private Label label1;
	private Label label2;
	private Label label3;
	private Label label4;
	private Label label5;
	private Label label6;
	private Label label7;
	private Label label8;
	private Label label9;
	private List resultList;
	private TextField port;
	private TextField expMonth;
	private TextField gateway;
	private TextField passphrase;
	private TextField originalRef;
	private TextField expYear;
	private TextField clientid;
	private TextField amount;
	private TextField certificate;
	private TextField cardNum;
	/**
	 * When checked, the next run is sent as a refund and carries the originalRef text.
	 */
	private Checkbox refund;
	private JButton execute;
	private JButton selectFile;

	public TestTransaction(Frame owner, boolean modal) {
		super(owner, modal);
		this.initComponents();
		// Set after initComponents, so this fixed size replaces the size that pack computed there.
		this.setSize(370, 490);
		this.setLocation(250, 100);
		this.setTitle("Test Transaction");
		this.fc.setDialogTitle("Certificate...");
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		this.label1 = new Label();
		this.label2 = new Label();
		this.label3 = new Label();
		this.label4 = new Label();
		this.label5 = new Label();
		this.label6 = new Label();
		this.label7 = new Label();
		this.label8 = new Label();
		this.label9 = new Label();
		this.resultList = new List();
		this.cardNum = new TextField();
		this.expMonth = new TextField();
		this.expYear = new TextField();
		this.certificate = new TextField();
		this.passphrase = new TextField();
		this.amount = new TextField();
		this.gateway = new TextField();
		this.port = new TextField();
		this.clientid = new TextField();
		this.originalRef = new TextField();
		this.refund = new Checkbox();
		this.selectFile = new JButton();
		this.execute = new JButton();
		// Every child below is placed with AbsoluteConstraints (x, y, width, height), and a -1
		// width or height lets that component keep its preferred size.
		this.getContentPane().setLayout(new AbsoluteLayout());

		this.setName("Test Transaction");
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});

		this.execute.setBackground(new Color(255, 51, 51));
		this.execute.setText("Execute");
		this.execute.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				executeActionPerformed(evt);
			}
		});

		this.getContentPane().add(this.execute, new AbsoluteConstraints(10, 190, 340, -1));
		// The result list fills the space below the Execute button, which sits at y 190.
		this.getContentPane().add(this.resultList, new AbsoluteConstraints(10, 220, 340, 220));

		this.cardNum.setText("4564456445644564");
		this.getContentPane().add(this.cardNum, new AbsoluteConstraints(100, 100, 250, -1));

		this.expMonth.setText("12");
		// The month and year fields are joined as typed when a run starts, so "12" and "10" are
		// sent as "1210".
		this.getContentPane().add(this.expMonth, new AbsoluteConstraints(100, 130, 30, -1));

		this.label1.setAlignment(Label.RIGHT);
		this.label1.setText("Card Number");
		this.getContentPane().add(this.label1, new AbsoluteConstraints(0, 100, 90, -1));

		this.expYear.setText("10");
		this.getContentPane().add(this.expYear, new AbsoluteConstraints(140, 130, 30, -1));

		this.label2.setAlignment(Label.RIGHT);
		this.label2.setText("Exp Date");
		this.getContentPane().add(this.label2, new AbsoluteConstraints(10, 130, 80, -1));

		this.certificate.setText("(filename)");
		this.getContentPane().add(this.certificate, new AbsoluteConstraints(100, 10, 200, -1));

		this.label3.setAlignment(Label.RIGHT);
		this.label3.setText("Certificate");
		this.getContentPane().add(this.label3, new AbsoluteConstraints(10, 10, 80, -1));

		this.label4.setAlignment(Label.RIGHT);
		this.label4.setText("Passphrase");
		this.getContentPane().add(this.label4, new AbsoluteConstraints(10, 40, 80, -1));

		this.passphrase.setText("webpay");
		this.passphrase.setEchoChar('*');
		this.getContentPane().add(this.passphrase, new AbsoluteConstraints(100, 40, 110, -1));

		this.label5.setAlignment(Label.RIGHT);
		this.label5.setText("Amount $");
		this.getContentPane().add(this.label5, new AbsoluteConstraints(200, 130, 70, -1));

		this.amount.setText("10.08");
		this.getContentPane().add(this.amount, new AbsoluteConstraints(280, 130, 70, -1));

		this.label6.setAlignment(Label.RIGHT);
		this.label6.setText("Port");
		this.getContentPane().add(this.label6, new AbsoluteConstraints(230, 70, 40, -1));

		this.label7.setAlignment(Label.RIGHT);
		this.label7.setText("Gateways");
		this.getContentPane().add(this.label7, new AbsoluteConstraints(10, 70, 80, -1));

		this.gateway.setText("localhost");
		this.getContentPane().add(this.gateway, new AbsoluteConstraints(100, 70, 110, -1));

		this.port.setText("3007");
		this.getContentPane().add(this.port, new AbsoluteConstraints(280, 70, 70, -1));

		this.label8.setAlignment(Label.RIGHT);
		this.label8.setText("Client ID");
		this.getContentPane().add(this.label8, new AbsoluteConstraints(210, 40, 60, -1));

		this.clientid.setText("10000000");
		this.getContentPane().add(this.clientid, new AbsoluteConstraints(280, 40, 70, -1));

		this.label9.setAlignment(Label.RIGHT);
		this.label9.setText("Original Ref");
		this.getContentPane().add(this.label9, new AbsoluteConstraints(10, 160, 80, -1));

		this.originalRef.setText("(refunds only)");
		this.getContentPane().add(this.originalRef, new AbsoluteConstraints(100, 160, 170, -1));

		this.refund.setLabel("Refund");
		// Both dimensions are -1, so the checkbox takes its preferred size at (280, 160).
		this.getContentPane().add(this.refund, new AbsoluteConstraints(280, 160, -1, -1));

		this.selectFile.setText("...");
		this.selectFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				selectFileActionPerformed(evt);
			}
		});

		this.getContentPane().add(this.selectFile, new AbsoluteConstraints(310, 10, 40, 20));

		// pack sizes the dialog from AbsoluteLayout.preferredLayoutSize, which is the farthest
		// right and bottom edge of the children.
		this.pack();
	}

	private void selectFileActionPerformed(ActionEvent evt) {
		int ret = this.fc.showOpenDialog(this);
		// A cancelled or failed choice leaves the certificate field unchanged.
		if (ret == JFileChooser.APPROVE_OPTION) {
			this.certificate.setText(this.fc.getSelectedFile().getAbsolutePath());
		}
	}
	/**
	 * The trace is written to memory and split on line feeds. Each line becomes one row
	 * under a separator.
	 */
	private void printStack(Exception ex) {
		// 512 is only the starting capacity; the buffer grows to hold a trace of any length.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
		PrintStream ps = new PrintStream(bos);
		ex.printStackTrace(ps);
		// The trace must be flushed into the buffer before it is read back as a string.
		ps.flush();
		String stack = bos.toString();
		String[] lines = StringTools.split(stack, '\n');
		this.resultList.addItem("-------- Exception -----------------");
		for (int i = 0; i < lines.length; i++) {
			this.resultList.addItem(lines[i]);
		}
	}
	private void executeActionPerformed(ActionEvent evt) {
		try {
			Webpay trans = new Webpay(
				this.clientid.getText(),
				this.certificate.getText(),
				this.passphrase.getText());
			// The gateway text is split at commas, so several servers can be entered in one field.
			trans.setServers(StringTools.split(this.gateway.getText(), ','));
			trans.setPort(this.port.getText());
			// Month and year are joined with no separator or padding, so a one-digit month such as
			// "1" yields a three-character value.
			trans.put("CARDEXPIRYDATE", this.expMonth.getText()+this.expYear.getText());
			trans.put("CARDDATA", this.cardNum.getText());
			trans.put("TOTALAMOUNT", this.amount.getText());
			if (this.refund.getState()) {
				this.resultList.addItem("-------- Refund -------------------");
				trans.put("TRANSACTIONTYPE", "REFUND");
				trans.put("ORIGINALTXNREF", this.originalRef.getText());
			} else {
				this.resultList.addItem("-------- Purchase -----------------");
				trans.put("TRANSACTIONTYPE", "PURCHASE");
			}
			trans.put("INTERFACE", "creditcard");
			trans.put("TAXAMOUNT", "0.00");
			trans.put("TAX", "0.00");
			// Only execute is guarded here: if it fails, the trace is listed and the reply fields
			// below are still read and shown.
			try {
				trans.execute();
			} catch (Exception ex) {
				this.printStack(ex);
			}
			String ref = trans.get("TXNREFERENCE");
			this.resultList.addItem("Transaction Reference: " + ref);
			// Copying the reference means that ticking Refund and pressing Execute again refunds
			// the transaction just made.
			this.originalRef.setText(ref);
			this.resultList.addItem("Result: " + trans.get("RESULT"));
			this.resultList.addItem("Response Code: " + trans.get("RESPONSECODE"));
			this.resultList.addItem("Response Text: " + trans.get("RESPONSETEXT"));
			this.resultList.addItem("Authorisation Code: " + trans.get("AUTHCODE"));
			this.resultList.addItem("Pre Auth Number: " + trans.get("PREAUTHNUMBER"));
			this.resultList.addItem("Error Message: " + trans.get("ERROR"));
			this.resultList.addItem("Settlement Date: " + trans.get("SETTLEMENTDATE"));
		} catch (Exception ex) {
			this.printStack(ex);
		}
	}
	/** Closes the dialog and exits the application */
	final void closeDialog(WindowEvent evt) {
		this.setVisible(false);
		this.dispose();
		// Ends the JVM, so closing this dialog ends the program even though its owner frame still
		// exists.
		System.exit(0);
	}

	/**
	* @param args the command line arguments
	*/
	public static void main(String args[]) {
		// The owner is a new JFrame that is never shown. Because the dialog is modal, show blocks
		// until the dialog is hidden.
		TestTransaction dialog = new TestTransaction(new JFrame(), true);
		dialog.show();
	}
}
