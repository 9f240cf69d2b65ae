/*
 * Runs SloanMirage end to end. main with file arguments opens one frame per VOTable table and one
 * per data file. frame finds a frame on Mirage.window's desktop by polling its titles, because
 * loading runs on another thread, and dataset and x read the values parsed into it. One test
 * starts a first instance in its own class loader on a control port, then a second instance as a
 * separate process that hands its file to the first and exits. The static block sets registry to
 * none before SloanMirage runs, which hides the VO menu item.
 */
package mirage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.TimeUnit;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;

import org.junit.Test;

public class SloanMirageTest {
	static {
		System.setProperty("registry", "none");
	}

	static File write(String text, String suffix) throws Exception {
		File file = File.createTempFile("mirage", suffix);
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		return file;
	}

	/** Waits for the frame whose title starts so; the loading runs on the task thread. */
	static JInternalFrame frame(JDesktopPane desktop, String title) throws Exception {
		// Polls 300 times, 100 ms apart, about 30 seconds. Titles are matched by prefix, so a name
		// that begins another frame's title also matches that frame.
		for (int t=0; t<300; t++, Thread.sleep(100)) {
			JInternalFrame[] frames = desktop.getAllFrames();
			for (int i=0; i<frames.length; i++)
				if (frames[i].getTitle().startsWith(title))
					return frames[i];
		}
		fail("no frame " + title);
		return null;
	}

	static MirageData.Dataset dataset(String title) throws Exception {
		return ((MirageGraphics.DataFrame)frame((JDesktopPane)Mirage.window.getContentPane(), title))._dataset;
	}

	static double x(MirageData.Dataset d, int entry, int field) {
		// Entries keep their values as doubles in x.
		return ((MirageData.Entry)d.entryVec.get(entry)).x[field];
	}

	@Test
	public void startLoadsVOTableAndDataFile() throws Exception {
		File vot = write("<?xml version=\"1.0\"?>\n<VOTABLE version=\"1.1\">\n<RESOURCE><TABLE>"
			+ "<FIELD name=\"vname\" datatype=\"char\" arraysize=\"*\"/><FIELD name=\"ra\" datatype=\"double\"/>\n<DATA><TABLEDATA>"
			+ "<TR><TD>a b</TD><TD>10.5</TD></TR><TR><TD>c</TD><TD>11</TD></TR></TABLEDATA></DATA></TABLE></RESOURCE></VOTABLE>\n", ".xml");
		File dat = write("dname\tdx\tdy\nA\t1\t-2.5\nB\t3\t4\n", ".txt");
		SloanMirage.main(new String[] {vot.getPath(), dat.getPath()});
		assertEquals("registry=none hides the VO item", 1, Mirage.window.getJMenuBar().getMenu(0).getItemCount());

		// A VOTable's frame is named after the file, with .xml replaced by the table's place, here
		// table 0 of resource 0.
		MirageData.Dataset d = dataset(vot.getName().replaceAll("\\.xml$", "_Resource0_Table0"));
		assertArrayEquals(new String[] {"vname", "ra"}, d.format.varName);
		assertEquals(2, d.entryVec.size());
		// x[0] of the second row is 11, its ra. The text column vname takes no slot in x, and the
		// data file below behaves the same way, with dx at 0 and dy at 1.
		assertEquals(11, x(d, 1, 0), 0);
		d = dataset(dat.getName());
		assertEquals(2, d.entryVec.size());
		assertEquals(-2.5, x(d, 0, 1), 0);
		assertEquals(3, x(d, 1, 0), 0);
	}

	@Test
	public void secondStartHandsItsFileToTheFirst() throws Exception {
		// Binding port 0 yields a free port number; the socket is closed so that the first
		// instance can listen on that port.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		// The first start gets a class loader of its own, as SloanMirage reads the port once, when loaded.
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length];
		for (int i=0; i<path.length; i++)
			urls[i] = new File(path[i]).toURI().toURL();
		// With the platform loader as parent, the mirage classes are loaded again from the class
		// path, so the first instance has static state apart from this test's copies.
		ClassLoader first = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
		System.setProperty("mirage.controlport", "" + port);
		first.loadClass("mirage.SloanMirage").getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {new String[0]});
		// Cleared once the first instance has read it, so nothing else started in this JVM takes
		// the port.
		System.clearProperty("mirage.controlport");

		File dat = write("sname\tsx\nS\t7\n", ".txt");
		// A new JVM with the same class path and port. It is expected to find the first instance
		// listening, pass its data file on and exit with 0 within 60 seconds.
		Process second = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "-Dmirage.controlport=" + port, "mirage.SloanMirage", dat.getPath()})
			.inheritIO().start();
		boolean ended = second.waitFor(60, TimeUnit.SECONDS);
		// Ends the process if the wait timed out; the assertion that follows reports that case.
		second.destroy();
		assertTrue("second start did not end", ended);
		assertEquals(0, second.exitValue());
		// The file's frame must appear in the first instance's window. The window is read through
		// that class loader, because its Mirage is a different class from this test's.
		frame((JDesktopPane)((JFrame)first.loadClass("mirage.Mirage").getField("window").get(null)).getContentPane(), dat.getName());
		// A null host means loopback. Shutting down output sends end of input, and the first
		// instance must then close its side, so read gives -1 before the 20 s timeout.
		Socket sock = new Socket((String)null, port);
		sock.shutdownOutput();
		sock.setSoTimeout(20000);
		assertEquals("the first start closes the connection", -1, sock.getInputStream().read());
		sock.close();
	}

	@Test
	public void loadOfMissingFileIsReportedInTheFrame() throws Exception {
		MirageGraphics.MirageWindow window = new MirageGraphics().new MirageWindow(null, "", "", "", null, null);
		MirageGraphics.DataFrame frame = window.createFrame("", "");
		// Loading a path that does not exist must not throw; the frame's message area must name
		// the path instead.
		frame.interp.parseLine("load /nonexistent/missing.dat");
		assertTrue(frame._message.getText(), frame._message.getText().indexOf("/nonexistent/missing.dat") >= 0);
		window.dispose();
	}
}
