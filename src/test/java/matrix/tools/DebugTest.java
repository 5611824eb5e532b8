/*
 * Checks that Debug writes to the file set by setFile, drops messages above the current level and
 * writes nothing while disabled. restore puts back level 3, enabling and a console TextLog,
 * because Debug and Log keep static state that later tests share.
 */
package matrix.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import matrix.log.Log;
import matrix.log.TextLog;

public class DebugTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void restore() {
		Debug.setEnabled(true);
		Debug.setLevel(3);
		Log.setLogDevice(new TextLog(System.out), Log.TRACE);
	}

	@Test
	public void logsToFileByLevel() throws Exception {
		File file = new File(folder.getRoot(), "debug.log");
		Debug.setFile(file.getPath());
		// At level 1 the default-level exception is kept and the level-2 message is dropped; at
		// level 3 the later level-2 message is kept.
		Debug.setLevel(1);
		Debug.log(new Exception("boom"));
		Debug.log(2, "level two");
		Debug.setLevel(3);
		Debug.log("context", new Exception("deep"));
		Debug.log(this, "hello");
		Debug.log(2, "level two again");
		Debug.setEnabled(false);
		Debug.log("disabled");
		Debug.setEnabled(true);
		Debug.log("last");
		String text = "";
		// Polls until the final message reaches the file, about ten seconds at most.
		for (int i = 0; i < 200 && !text.endsWith("last\n"); i++) {
			Thread.sleep(50);
			text = new String(Files.readAllBytes(file.toPath()));
		}
		// An exception alone writes only its message, while a context string adds a CRLF line of
		// dashes and the stack trace.
		assertTrue(text, text.startsWith("boom\ncontext\r\n------------------------------------------\r\njava.lang.Exception: deep"));
		assertTrue(text.indexOf("\tat matrix.tools.DebugTest.logsToFileByLevel") > 0);
		assertTrue(text.endsWith("\nmatrix.tools.DebugTest hello\nlevel two again\nlast\n"));
	}
}
