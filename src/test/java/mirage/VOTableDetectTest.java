/*
 * Tests SloanMirage's VOTable handling. votableDetect turns each table of a VOTable into a
 * tab-separated data file and returns a plain file as given. writeStreamToFile and votableDetect
 * report their failures through a dialog. isVOTable classifies the head of a stream, and
 * cleanVOStream strips it. isOpen looks in /proc/self/fd, so the open-file checks need a system
 * that provides it.
 */
package mirage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.jhu.pha.ivoa.DialogCloser;

import edu.jhu.pha.sdss.mirage.votable.PushbackBufferedReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Test;

public class VOTableDetectTest {
	/**
	 * Two tables in one resource. The first has a FIELD known only by its ID and a cell that
	 * contains a tab; the second has an empty cell.
	 */
	static final String VOT = "<?xml version=\"1.0\"?>\n"
		+ "<!DOCTYPE VOTABLE SYSTEM \"http://127.0.0.1:9/VOTable.dtd\">\n"
		+ "<VOTABLE version=\"1.1\" xmlns=\"http://www.ivoa.net/xml/VOTable/v1.1\">\n<RESOURCE>\n"
		+ "<TABLE><FIELD name=\"ra\"/><FIELD ID=\"obj\" datatype=\"char\"/><DATA><TABLEDATA>"
		+ "<TR><TD>1.5</TD><TD>M 31\tA</TD></TR></TABLEDATA></DATA></TABLE>\n"
		+ "<TABLE><FIELD name=\"a\"/><FIELD name=\"b\"/><DATA><TABLEDATA>"
		+ "<TR><TD>1</TD><TD/></TR><TR><TD>2</TD><TD>3</TD></TR></TABLEDATA></DATA></TABLE>\n"
		+ "</RESOURCE></VOTABLE>\n";

	static File write(String text) throws Exception {
		File file = File.createTempFile("vot", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Whether this process holds the file open. */
	static boolean isOpen(File file) throws Exception {
		// Each entry links to a file this process holds open, and the canonical path resolves the
		// link.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i=0; i<fds.length; i++)
			if (fds[i].getCanonicalFile().equals(file.getCanonicalFile()))
				return true;
		return false;
	}

	@Test
	public void convertsEveryTableToADataFile() throws Exception {
		File[] files = SloanMirage.votableDetect(write(VOT));
		assertEquals(2, files.length);
		// The ID obj serves as the column name, and the tab inside M 31 A becomes a space so that
		// it does not split the cell.
		assertEquals("ra\tobj\n1.5\tM 31 A\n", read(files[0]));
		// An empty TD leaves nothing after the tab, so every row keeps two columns.
		assertEquals("a\tb\n1\t\n2\t3\n", read(files[1]));
	}

	@Test
	public void plainDataFileComesBackUnchanged() throws Exception {
		File data = write("ra\tdec\n1\t2\n");
		File[] files = SloanMirage.votableDetect(data);
		assertEquals(1, files.length);
		// The very same File object comes back, so no copy was made.
		assertSame(data, files[0]);
		assertFalse("still open", isOpen(data));
	}

	@Test
	public void failedCopyShowsTheErrorAndLeavesNoStreamOpen() throws Exception {
		Mirage.window = new MirageGraphics().new MirageWindow(null, "", "", "", null, null);
		final boolean[] closed = new boolean[1];
		// Fails on the first read and records whether it was closed.
		InputStream failing = new InputStream() {
			public int read() throws IOException {
				throw new IOException("broken");
			}
			public void close() {
				closed[0] = true;
			}
		};
		File out = write("");
		DialogCloser closer = new DialogCloser();
		// BAD marks the failure. The dialog must have appeared and been closed, and both streams
		// must have been released.
		assertEquals(SloanMirage.BAD, SloanMirage.writeStreamToFile(failing, "", out));
		assertTrue(closer._closed);
		assertTrue("input left open", closed[0]);
		assertFalse("output left open", isOpen(out));
		Mirage.window.dispose();
	}

	@Test
	public void missingFileShowsOneDialogAndComesBack() throws Exception {
		Mirage.window = new MirageGraphics().new MirageWindow(null, "", "", "", null, null);
		final File missing = new File("/nonexistent/missing.xml");
		final File[][] files = new File[1][];
		// Runs off the test thread so that a dialog cannot block the assertions; join waits at
		// most 20 s.
		Thread detect = new Thread() {
			public void run() {
				files[0] = SloanMirage.votableDetect(missing);
			}
		};
		DialogCloser closer = new DialogCloser();
		detect.start();
		detect.join(20000);
		assertTrue("the open dialog showed", closer._closed);
		assertTrue("a second dialog is still open", !detect.isAlive());
		// On failure the missing File itself comes back as the only result.
		assertSame(missing, files[0][0]);
		Mirage.window.dispose();
	}

	@Test
	public void cleanVOStreamDropsDoctypeAndVOTableAttributes() throws Exception {
		PushbackBufferedReader in = new PushbackBufferedReader(new StringReader(VOT));
		// isVOTable reads ahead through the pushback reader. The cleaned output still begins with
		// the XML declaration, so what it read must have been pushed back.
		assertEquals(SloanMirage.YES, SloanMirage.isVOTable(in, "VOT"));
		SloanMirage.cleanVOStream(in);
		assertEquals("<?xml version=\"1.0\"?>", in.readLine());
		// The DOCTYPE line becomes empty rather than vanishing, so later lines keep their numbers.
		assertEquals("", in.readLine());
		// The VOTABLE tag loses its version and namespace attributes.
		assertEquals("<VOTABLE>", in.readLine());
		assertEquals("<RESOURCE>", in.readLine());
		assertTrue(in.readLine().startsWith("<TABLE>"));
		// Without the XML declaration a VOTABLE is only probable, though its namespace names xml.
		in = new PushbackBufferedReader(new StringReader(VOT.substring(VOT.indexOf("<VOTABLE"))));
		assertEquals(SloanMirage.PROBABLY, SloanMirage.isVOTable(in, "VOT"));
	}
}
