/*
 * Drives the static Log facade through a capturing LogDevice, installed before each test, and
 * checks which events reach the primary device, stream copies, class filters, pause and resume,
 * verbose stack traces, setup from a property file and the Swing dialog device. Events do not
 * reach devices at once, so each check first calls drain. drain logs a numbered CRITICAL marker
 * and waits for it, and every earlier event has been written by then. Log state is static and
 * shared by all tests, so tests that change filters, streams or formats undo them in finally
 * blocks or at their end.
 */
package matrix.log;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import matrix.tools.PropertiesFile;

public class LogTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Counts drain calls across all tests so each marker text is distinct and a marker left from
	 * an earlier wait cannot satisfy a later one.
	 */
	private static int markers = 0;
	private final Vector events = new Vector();
	/**
	 * Records each event as "type sourceClass message", the exact form every assertion compares
	 * against; the date is dropped so results repeat.
	 */
	private final LogDevice capture = new LogDevice() {
		public void event(int type, String sourceClass, String message, Date date) {
			events.addElement(type + " " + sourceClass + " " + message);
		}

		public void setMessageFormat(String messageFormatPattern) {
		}
	};

	@Before
	public void captureEvents() {
		// Reinstalled before every test, which also undoes the SwingDevice that the last test
		// sets.
		Log.setLogDevice(capture, Log.TRACE);
	}

	/** Logs a marker and waits until it is written, so every event before it is written too. */
	private void drain() throws Exception {
		// The expected captured text: type 4 (CRITICAL, per getTypeId), source "drain", and the
		// message cut from offset 8, so the third call logs "marker 3" and waits for "4 drain
		// marker 3".
		String marker = "4 drain marker " + (++markers);
		Log.event(Log.CRITICAL, "drain", marker.substring(8));
		// Polls up to 200 times at 50 ms, about ten seconds, before the assertion fails.
		for (int i = 0; i < 200 && !events.contains(marker); i++) {
			Thread.sleep(50);
		}
		// Removing the marker keeps it out of the list that later assertions compare exactly.
		assertTrue(events.remove(marker));
	}

	@Test
	public void eventFormsReachThePrimaryDeviceFromItsLowType() throws Exception {
		// With no source given, the message also serves as the source class, which gives "0 plain
		// plain".
		Log.event("plain");
		Log.event(this, "two");
		// The array parts are joined with spaces, and an exception appears as its class name and
		// message.
		Log.event(Log.WARNING, LogTest.class, new Object[] { "Unable:", new IOException("disk") });
		// The MessageFormat {1}-{0} applied to {"a", "b"} gives "b-a".
		Log.event(Log.ERROR, "src", new Object[] { "a", "b" }, new MessageFormat("{1}-{0}"));
		drain();
		// Once the low type is ERROR, the WARNING event is dropped and RECOVER (5) is kept; the
		// unknown name returns false and leaves ERROR in place; type 6 is past the last type and
		// is not captured.
		assertTrue(Log.setPrimaryLowType("error"));
		assertFalse(Log.setPrimaryLowType("bogus"));
		Log.event(Log.WARNING, "src", "dropped");
		Log.event(Log.RECOVER, "src", "kept");
		Log.event(6, "src", "out of range");
		drain();
		assertEquals(Arrays.asList(new String[] { "0 plain plain", "0 matrix.log.LogTest two",
				"2 matrix.log.LogTest Unable: java.io.IOException disk", "3 src b-a", "5 src kept" }), events);
		assertEquals("RECOVER", Log.getTypeName(5));
		assertEquals(4, Log.getTypeId("critical"));
		try {
			// TOTALTYPES is one past the last id, so naming it throws.
			Log.getTypeName(Log.TOTALTYPES);
			fail("type 6 named");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void streamCopiesFollowStreamType() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Log.addOutputStream(out);
		// Only events of ERROR type or higher reach the added stream, so the warning is left out.
		Log.setStreamType("ERROR");
		Log.event(Log.WARNING, "src", "warning");
		Log.event(Log.ERROR, "src", "error");
		drain();
		// After removal the stream gets nothing more, which is why "removed" must be absent.
		Log.removeOutputStream(out);
		Log.event(Log.ERROR, "src", "removed");
		drain();
		// Puts the stream type back for later tests, since it is shared.
		Log.setStreamType("DETAIL");
		String copied = out.toString();
		assertTrue(copied.indexOf("error") >= 0);
		assertTrue(copied.indexOf("warning") < 0);
		assertTrue(copied.indexOf("removed") < 0);
	}

	@Test
	public void classFilteringPassesOnlyListedClasses() throws Exception {
		Log.addFilter("keep");
		// drain is listed too so that its marker passes the filter; without it drain would time
		// out while filtering is on.
		Log.addFilter("drain");
		Log.setClassFiltering(true);
		try {
			Log.event(Log.ERROR, "keep", "one");
			Log.event(Log.ERROR, "drop", "two");
			drain();
			// Once keep is out of the set, its later event is filtered as well, so only "one" is
			// captured.
			Log.removeFilter("keep");
			Log.event(Log.ERROR, "keep", "three");
			drain();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Log.showFilters(out);
			assertEquals("Log event Class Filtering is ENABLED\nThe filter set contains: \n\tdrain\n", out.toString());
		} finally {
			Log.setClassFiltering(false);
			Log.removeFilter("drain");
		}
		assertEquals(Arrays.asList(new String[] { "3 keep one" }), events);
	}

	@Test
	public void pauseHoldsEventsUntilResume() throws Exception {
		// The sleeps on both sides give the writer time to act, so the absence check would catch a
		// pause that did nothing.
		Log.pauseWriting();
		Thread.sleep(300);
		Log.event(Log.ERROR, "src", "held");
		Thread.sleep(300);
		assertFalse(events.contains("3 src held"));
		Log.resumeWriting();
		drain();
		assertTrue(events.contains("3 src held"));
	}

	@Test
	public void verboseGivesStackTraces() throws Exception {
		// With verbose on, the message is the full stack trace starting with the exception's
		// toString; with it off, it is the class name and the message separated by a space.
		Log.setVerbose(true);
		Log.event(Log.ERROR, "src", new Exception("boom"));
		drain();
		Log.setVerbose(false);
		Log.event(Log.ERROR, "src", new Exception("boom"));
		drain();
		assertTrue(((String) events.get(0)).startsWith("3 src java.lang.Exception: boom"));
		assertTrue(((String) events.get(0)).indexOf("\tat matrix.log.LogTest.verboseGivesStackTraces") > 0);
		assertEquals("3 src java.lang.Exception boom", events.get(1));
	}

	private static List lines(File file) throws IOException {
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void startFromPropertiesBuildsDevices() throws Exception {
		File primary = new File(folder.getRoot(), "primary.log");
		File errors = new File(folder.getRoot(), "errors.log");
		// Sets primary low type WARNING, a FileLog named file for primary events with a pipe
		// format, a FileLog named errors for ERROR only, a stream format, and class filtering on
		// src and other.
		File config = folder.newFile("log.properties");
		FileWriter out = new FileWriter(config);
		out.write("log.primarylowtype=WARNING\nlog.classname.file=matrix.log.FileLog\nlog.file.args=" + primary
				+ "\nlog.file.types=primary\nlog.file.messageformat={0}|{1}|{2}\n"
				+ "log.classname.errors=matrix.log.FileLog\nlog.errors.args=" + errors + "\nlog.errors.types=ERROR\n"
				+ "log.stream.messageformat=[{0}] {2}\nlog.classfilter.enabled=true\nlog.classfilter.names=src,other\n");
		out.close();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The stream receives the DETAIL event even though the primary low type from the file is
		// WARNING.
		Log.addOutputStream(stream);
		Log.startFromProperties(new PropertiesFile(config.getPath()));
		try {
			Log.event(Log.DETAIL, "src", "detail");
			Log.event(Log.WARNING, "src", "warning");
			Log.event(Log.ERROR, "src", "error");
			Log.event(Log.ERROR, "unlisted", "filtered");
			Log.event(Log.CRITICAL, "other", "last");
			// Polls until the last event reaches the primary file, up to about ten seconds.
			for (int i = 0; i < 200 && !lines(primary).contains("CRITICAL|other|last"); i++) {
				Thread.sleep(50);
			}
		} finally {
			// Filtering, filters, the stream and the stream format are shared static state, so
			// they are undone even if the wait fails.
			Log.setClassFiltering(false);
			Log.removeFilter("src");
			Log.removeFilter("other");
			Log.removeOutputStream(stream);
			LogDispatcher.streamLog.setMessageFormat(null);
		}
		// The file device gets WARNING and above from listed classes only, and the errors device,
		// which has no format, gets the ERROR message and not the CRITICAL one.
		assertEquals(Arrays.asList(new String[] { "WARNING|src|warning", "ERROR|src|error", "CRITICAL|other|last" }), lines(primary));
		assertEquals(Arrays.asList(new String[] { "error" }), lines(errors));
		assertTrue(stream.toString().indexOf("[DETAIL] detail") >= 0);

		// clearLogs empties each file and writes a cleared notice through the device's own format.
		Log.clearLogs();
		assertEquals(Arrays.asList(new String[] { "DETAIL|matrix.log.FileLog to " + primary + "|FileLog Cleared Successfully" }), lines(primary));
		assertEquals(Arrays.asList(new String[] { "FileLog Cleared Successfully" }), lines(errors));
	}

	@Test
	public void swingDeviceShowsADialogPerEvent() throws Exception {
		Log.setLogDevice(new SwingDevice(), Log.ERROR);
		Log.event(Log.ERROR, "src.Source", "boom");
		JDialog dialog = null;
		// Scans open windows every 50 ms for a showing JDialog that holds a JOptionPane.
		for (int i = 0; i < 200 && dialog == null; i++) {
			Thread.sleep(50);
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++) {
				if (windows[w] instanceof JDialog && windows[w].isShowing()
						&& ((JDialog) windows[w]).getContentPane().getComponent(0) instanceof JOptionPane) {
					dialog = (JDialog) windows[w];
				}
			}
		}
		assertNotNull(dialog);
		String message = (String) ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
		final JDialog shown = dialog;
		// Disposed on the event thread because it is a Swing component.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				shown.dispose();
			}
		});
		// The message starts with the type name, names the source after " in ", and ends with the
		// message on its own line.
		assertTrue(message, message.startsWith("ERROR"));
		assertTrue(message, message.indexOf(" in src.Source\n") > 0);
		assertTrue(message, message.endsWith("\nboom"));
	}
}
