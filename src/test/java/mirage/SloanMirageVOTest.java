/*
 * Drives the VO menu of a running SloanMirage against the local services that
 * WSRetrievalChooserTest starts. dialog queues an action on the event thread and polls the open
 * windows for a showing JDialog, and click does the same for an item of the first menu. The tests
 * fill the dialog's fields, confirm it through its JOptionPane's value and then wait for the new
 * datasets by frame title. The static all helper is shared with MirageImageDisplayPanelTest.
 */
package mirage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import edu.jhu.pha.ivoa.WSRetrievalChooserTest;
import edu.jhu.pha.sdss.mirage.twoD2.ImageChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class SloanMirageVOTest {
	@BeforeClass
	public static void start() throws Exception {
		// Sets REGISTRY_URL and CAS_URL so they are in place before the VO item is first used.
		WSRetrievalChooserTest.startServices();
		// Before SloanMirageTest's helpers are first used: its static block hides the VO item.
		SloanMirage.main(new String[0]);
	}

	/** The components of the type under c, depth first. */
	public static List all(Component c, Class type, List into) {
		// c is checked before its children, so a matching container comes ahead of any match
		// inside it.
		if (type.isInstance(c))
			into.add(c);
		if (c instanceof Container)
			for (int i=0; i<((Container)c).getComponentCount(); i++)
				all(((Container)c).getComponent(i), type, into);
		return into;
	}

	static Object first(Component c, Class type) {
		// Throws IndexOutOfBoundsException when nothing of the type lies under c.
		return all(c, type, new ArrayList()).get(0);
	}

	/** Runs show on the event thread and waits for the dialog it opens. */
	static Container dialog(Runnable show) throws Exception {
		// invokeLater rather than invokeAndWait, because show blocks in a modal dialog; this
		// thread polls for about 30 seconds meanwhile.
		SwingUtilities.invokeLater(show);
		for (int t=0; t<300; t++, Thread.sleep(100)) {
			Window[] windows = Window.getWindows();
			for (int i=0; i<windows.length; i++)
				if (windows[i] instanceof JDialog && windows[i].isShowing())
					return ((JDialog)windows[i]).getContentPane();
		}
		fail("no dialog");
		return null;
	}

	static Container click(int item) throws Exception {
		final JMenuItem menuItem = Mirage.window.getJMenuBar().getMenu(0).getItem(item);
		return dialog(new Runnable() {
			public void run() {
				menuItem.doClick();
			}
		});
	}

	@Test
	public void voSourceLoadsConeAndCASRowsAndListsSIAPImages() throws Exception {
		assertEquals("New Dataset from VO Source...", Mirage.window.getJMenuBar().getMenu(0).getItem(1).getText());
		final Container pane = click(1);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Fields are taken in component order, so the first three are RA, Dec and radius.
				List fields = all(pane, JTextField.class, new ArrayList());
				String[] position = {"185.0", "15.0", "0.02"};
				for (int i=0; i<3; i++)
					((JTextField)fields.get(i)).setText(position[i]);
				List lists = all(pane, JList.class, new ArrayList());
				((JList)lists.get(0)).setSelectedIndex(0);
				((JList)lists.get(1)).setSelectedIndex(0);
				((JTextArea)first(pane, JTextArea.class)).setText("select objID, r from PhotoObj where r < 16");
				((JOptionPane)first(pane, JOptionPane.class)).setValue(Integer.valueOf(JOptionPane.OK_OPTION));
			}
		});
		MirageData.Dataset d = SloanMirageTest.dataset("StandInCone");
		assertEquals(9, d.entryVec.size());
		// Column 1 of the first cone row holds RA 185.00771, near the 185.0 centre.
		assertEquals(185.00771, SloanMirageTest.x(d, 0, 1), 1e-9);
		// Four CAS rows, because this query has no class filter, unlike the two-row query in
		// WSRetrievalChooserTest.
		assertEquals(4, SloanMirageTest.dataset("CAS").entryVec.size());

		// Tasks run in order, so the SIAP task queued before the CAS frame's loading has ended.
		Container chooser = dialog(new Runnable() {
			public void run() {
				new ImageChooser().showOpenDialog(null);
			}
		});
		JComboBox box = (JComboBox)first(chooser, JComboBox.class);
		// Disposed before the assertions so that a failure does not leave the dialog open; the
		// combo box can still be read.
		SwingUtilities.getWindowAncestor(chooser).dispose();
		assertEquals(2, box.getItemCount());
		assertEquals(WSRetrievalChooserTest.base + "/images/field2.fits", box.getItemAt(1));
	}

	@Test
	public void newDatasetLoadsTheChosenFile() throws Exception {
		final File file = SloanMirageTest.write("cname\tcx\nC\t5\n", ".txt");
		// Item 0 of the first menu opens a file chooser.
		final JFileChooser chooser = (JFileChooser)first(click(0), JFileChooser.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				// Acts as pressing Open, so the host loads the file into a frame named after it.
				chooser.approveSelection();
			}
		});
		assertEquals(5, SloanMirageTest.x(SloanMirageTest.dataset(file.getName()), 0, 0), 0);
	}
}
