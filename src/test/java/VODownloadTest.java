/*
 * Tests VODownload against services that WSRetrievalChooserTest starts once for the class. The
 * cases are exit codes from the window's quit paths, an error dialog and exit 1 when the registry
 * is unreachable, and the files that retrievals write to the working directory. exitStatus swaps
 * in a SecurityManager that turns System.exit into an exception and records its status. finish
 * waits until the task manager's queue has run.
 */
import static org.junit.Assert.*;

import edu.jhu.pha.ivoa.DialogCloser;
import edu.jhu.pha.ivoa.Task;
import edu.jhu.pha.ivoa.TaskManager;
import edu.jhu.pha.ivoa.WSRetrievalChooserTest;

import java.awt.event.WindowEvent;
import java.io.File;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class VODownloadTest {
    /**
     * Files the retrievals write to the working directory; clean deletes them before and after the
     * retrieval test.
     */
    static final String[] FILES = {"StandInCone.xml", "CAS1.xml", "CAS2.xml",
        "StandInImages_1.fits", "StandInImages_2.fits", "StandInImages.xml"};
    /**
     * Volatile because checkExit writes it on the event thread and the test thread reads it.
     */
    static volatile int status;

    @BeforeClass
    public static void startServices() throws Exception {
        WSRetrievalChooserTest.startServices();
    }

    /** Runs r on the event thread and returns the status it exits with (-1: none). */
    static int exitStatus(Runnable r) throws Exception {
        status = -1;
        // The empty permission checks let everything else through, including setting the manager
        // back to null in the finally block.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkPermission(Permission p, Object context) {
            }

            public void checkExit(int s) {
                status = s;
                // Throwing stops the exit. invokeAndWait wraps the exception in an
                // InvocationTargetException, and the catch checks its cause.
                throw new SecurityException("exit " + s);
            }
        });
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            // If r returns without exiting, nothing is thrown and -1 is returned.
            assertTrue(e.getCause() instanceof SecurityException);
        } finally {
            System.setSecurityManager(null);
        }
        return status;
    }

    /** Waits until the tasks queued so far, and the ones they queue, have run. */
    static void finish(TaskManager tm) throws Exception {
        // The first marker runs after the tasks queued so far. Tasks they queue land before the
        // second marker, so the second latch shows those done too, given the in-order running that
        // TaskManagerTest checks.
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            tm.addTask(new Task("wait") {
                public void execute() {
                    done.countDown();
                }
            });
            // Fails if a round does not finish within 60 seconds.
            assertTrue(done.await(60, TimeUnit.SECONDS));
        }
    }

    static int rows(String file) throws Exception {
        // Counts the TR rows of the file parsed as a VOTable.
        return WSRetrievalChooserTest.rows(new File(file).toURI().toURL()).getTRCount();
    }

    static void clean() {
        for (int i = 0; i < FILES.length; i++) {
            new File(FILES[i]).delete();
        }
    }

    @Test
    public void windowWithRetrieveAndQuitExitsZero() throws Exception {
        final VODownload app = new VODownload();
        app.begin(new String[0]);
        assertTrue(app._frame.isShowing());
        // Relies on the content pane order: Retrieve at index 0 and Quit at index 1.
        final JButton quit = (JButton) app._frame.getContentPane().getComponent(1);
        assertEquals("Retrieve...", ((JButton) app._frame.getContentPane().getComponent(0)).getText());
        assertEquals("Quit", quit.getText());
        assertEquals(0, exitStatus(new Runnable() {
            public void run() {
                quit.doClick();
            }
        }));
        assertEquals(0, exitStatus(new Runnable() {
            public void run() {
                app._frame.dispatchEvent(new WindowEvent(app._frame, WindowEvent.WINDOW_CLOSING));
            }
        }));
    }

    @Test
    public void unreachableRegistryShowsErrorAndExitsOne() throws Exception {
        // Loopback port 1 makes the registry connection fail.
        System.setProperty("REGISTRY_URL", "http://127.0.0.1:1/registry");
        try {
            // Started before begin, because the error dialog would otherwise hold the event thread
            // and begin would never reach its exit.
            DialogCloser closer = new DialogCloser();
            assertEquals(1, exitStatus(new Runnable() {
                public void run() {
                    new VODownload().begin(new String[0]);
                }
            }));
            assertTrue(closer._closed);
        } finally {
            // Points the property back at the test registry so other tests still reach it.
            System.setProperty("REGISTRY_URL", WSRetrievalChooserTest.base + "/registry");
        }
    }

    @Test
    public void retrievalsWriteConeCASAndSIAPFiles() throws Exception {
        clean();
        try {
            String sql = "select objID, r from PhotoObj where r < 16 and class = 'STAR'";
            VODownload app = new VODownload();
            app._tm = new TaskManager();
            // The two passes differ only in the third argument. The first writes the cone, CAS1
            // and two FITS files; the second writes CAS2 and StandInImages.xml.
            app._chooser = WSRetrievalChooserTest.choose("185.0", sql, true);
            app.retrieveData();
            app.retrieveImages();
            finish(app._tm);
            assertEquals(9, rows("StandInCone.xml"));
            assertEquals(2, rows("CAS1.xml"));
            for (int i = 1; i <= 2; i++) {
                long length = new File("StandInImages_" + i + ".fits").length();
                // FITS files are made of 2880-byte records, so a complete download has a positive
                // multiple of that length.
                assertTrue(length > 0 && length % 2880 == 0);
            }
            assertFalse(new File("StandInImages.xml").exists());

            app._chooser = WSRetrievalChooserTest.choose("185.0", sql, false);
            app.retrieveData();
            app.retrieveImages();
            finish(app._tm);
            // The second CAS retrieval gets a new numbered name rather than overwriting CAS1.xml.
            assertEquals(2, rows("CAS2.xml"));
            assertEquals(2, rows("StandInImages.xml"));
        } finally {
            clean();
        }
    }
}
