/*
 * Runs DownloadTask on a local file through a TaskManager. One test checks the kept copy in the
 * working directory and the temporary copy in java.io.tmpdir. The other checks that an unreadable
 * URL shows a dialog and ends as FAILED.
 */
package edu.jhu.pha.ivoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class DownloadTaskTest {
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void downloadsToWorkingDirectoryAndTemporaryFile() throws Exception {
        File source = File.createTempFile("src", ".txt");
        source.deleteOnExit();
        FileWriter out = new FileWriter(source);
        out.write("<VOTABLE/>\n");
        out.close();
        NameURLPair pair = new NameURLPair("dl", source.toURI().toURL());
        // As the assertions show, the false form writes to the working directory as name plus
        // suffix, "dl1.xml", and the two-argument form writes a temporary file.
        DownloadTask kept = new DownloadTask(pair, "1.xml", false);
        DownloadTask temp = new DownloadTask(pair, ".xml");
        TaskManager tm = new TaskManager();
        tm.addTask(kept);
        tm.addTask(temp);
        // Only temp is awaited; kept was queued first, so it has finished by then.
        TaskManagerTest.await(temp);
        File local = kept.getLocalFile();
        // The copy in the working directory is removed when the JVM exits.
        local.deleteOnExit();
        assertEquals(new File("dl1.xml").getAbsoluteFile(), local.getAbsoluteFile());
        assertEquals("<VOTABLE/>\n", read(local));
        assertEquals("<VOTABLE/>\n", read(temp.getLocalFile()));
        assertEquals(new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile(),
                     temp.getLocalFile().getParentFile().getAbsoluteFile());
        assertEquals(Task.DONE, temp.getStatus());
    }

    @Test
    public void unreadableURLShowsDialogAndFails() throws Exception {
        // Started first so that it is already polling when the task shows its error dialog.
        DialogCloser closer = new DialogCloser();
        DownloadTask task = new DownloadTask(
                new NameURLPair("x", new File("/nonexistent/x.xml").toURI().toURL()), ".xml");
        new TaskManager().addTask(task);
        // Waits up to 10 seconds for the closer to dismiss a dialog and end.
        closer.join(10000);
        assertTrue(closer._closed);
        assertEquals(Task.FAILED, task.getStatus());
    }
}
