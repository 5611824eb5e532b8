/*
 * Checks PropertiesFile loading and layout-keeping saves against a fixed file,
 * FunkyProperties.store output, and SecurePool caching. LINES holds a Last Modified tag, comments,
 * a blank line, the three separators =, : and whitespace, a continued value, a comment ending in a
 * backslash, escapes, and values for the typed getters.
 */
package matrix.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String[] LINES = {
		"# Last Modified : 2020-01-02 03:04:05 +0000",
		"# gateway settings",
		"",
		"host=localhost",
		"port : 3007",
		"name  Test Gateway",
		"servers = one,\\",
		"    two",
		"! escapes, and a comment ending in \\",
		"path=c:\\\\temp\\tfile\\u0041\\=\\\\",
		"timeout=5000",
		"debug=True",
		"count=many",
	};

	private File write() throws Exception {
		File file = folder.newFile("test.properties");
		FileWriter out = new FileWriter(file);
		for (int i = 0; i < LINES.length; i++) {
			out.write(LINES[i] + "\n");
		}
		out.close();
		return file;
	}

	@Test
	public void loadsValues() throws Exception {
		PropertiesFile props = new PropertiesFile(write().getPath());
		// Eight properties: the comments and the continuation line add none, and the comment
		// ending in a backslash does not swallow the path line.
		assertEquals(8, props.size());
		assertEquals("localhost", props.getProperty("host"));
		assertEquals("3007", props.getProperty("port"));
		assertEquals("Test Gateway", props.getProperty("name"));
		// The continued value is joined with the next line's leading spaces removed.
		assertEquals("one,two", props.getProperty("servers"));
		assertEquals("c:\\temp\tfileA=\\", props.getProperty("path"));
		assertEquals(5000, props.getIntProperty("timeout", 1));
		// count is not a number, so the default 1 is returned; below, True reads as true and many
		// as false.
		assertEquals(1, props.getIntProperty("count", 1));
		assertEquals(1, props.getIntProperty("missing", 1));
		assertTrue(props.getBooleanProperty("debug"));
		assertFalse(props.getBooleanProperty("count"));
		assertEquals("x", props.getProperty("missing", "x"));
	}

	@Test
	public void saveKeepsLayout() throws Exception {
		File file = write();
		PropertiesFile props = new PropertiesFile(file.getPath());
		// Changed values keep their lines and separators ("port : 3008", "servers = three") and
		// the servers continuation line goes; timeout's line is removed; the new property is
		// appended with its = escaped.
		props.setProperty("servers", "three");
		props.setProperty("port", "3008");
		props.setProperty("added", "a=b");
		props.remove("timeout");
		props.save();
		List lines = Files.readAllLines(file.toPath());
		assertTrue(((String) lines.get(0)).startsWith("# Last Modified : "));
		assertEquals(LINES[1], lines.get(1));
		assertEquals("", lines.get(2));
		assertEquals("host=localhost", lines.get(3));
		assertEquals("port : 3008", lines.get(4));
		assertEquals(LINES[5], lines.get(5));
		assertEquals("servers = three", lines.get(6));
		// Each removed line moves later lines up by one: the continuation line, then timeout.
		assertEquals(LINES[8], lines.get(7));
		assertEquals(LINES[9], lines.get(8));
		assertEquals("debug=True", lines.get(9));
		assertEquals("count=many", lines.get(10));
		assertEquals("added=a\\=b", lines.get(11));
		assertEquals(12, lines.size());

		// Saving twice must still leave one Last Modified tag, so the old tag is replaced rather
		// than kept below the new one.
		props.save();
		PropertiesFile again = new PropertiesFile(file.getPath());
		assertEquals("a=b", again.getProperty("added"));
		assertNull(again.getProperty("timeout"));
		int tags = 0;
		lines = Files.readAllLines(file.toPath());
		for (int i = 0; i < lines.size(); i++) {
			tags += ((String) lines.get(i)).indexOf("Last Modified") >= 0 ? 1 : 0;
		}
		assertEquals(1, tags);
	}

	@Test
	public void storeIsSortedWithEscapes() throws Exception {
		FunkyProperties props = new FunkyProperties();
		props.setProperty("b", "x:y");
		props.setProperty("a", "tab\there\u00e9");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out, false);
		assertEquals("a=tab\\there\\u00E9\nb=x\\:y\n", out.toString("8859_1").replace("\r", ""));
	}

	@Test
	public void securePoolCachesPerKey() {
		// The no-argument call returns the instance cached under "default", and different keys
		// give different instances.
		assertSame(SecurePool.getSecureRandom(), SecurePool.getSecureRandom("default"));
		assertNotSame(SecurePool.getSecureRandom("a"), SecurePool.getSecureRandom("b"));
	}
}
