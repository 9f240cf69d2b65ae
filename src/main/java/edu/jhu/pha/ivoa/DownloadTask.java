/*
 * Creates a Task that copies the bytes a NameURLPair's URL gives into a local file. The file is
 * either a new temporary file deleted on exit or name plus suffix resolved against the working
 * directory. execute runs on the TaskManager's worker thread. It reports progress through
 * setMessage, which makes the manager refresh its table row. On a failure it marks itself FAILED,
 * so runTask does not mark it DONE. getLocalFile gives the target file once execute has chosen
 * one.
 */
package edu.jhu.pha.ivoa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies what a URL gives to a local file: a temporary file, or <name><suffix> in the working
 * directory.
 */
public class DownloadTask extends Task {
    /**
     * The name and message passed to Task are the text shown in the manager's table until execute
     * replaces the message.
     */
    public DownloadTask(NameURLPair pair, String suffix, boolean temporary) {
        super("Downloading " + pair.getName(), "Waiting to download " + pair.getURL());
        _pair = pair;
        _suffix = suffix;
        _temporary = temporary;
    }

    /**
     * Downloads to a temporary file.
     */
    public DownloadTask(NameURLPair pair, String suffix) {
        this(pair, suffix, true);
    }

    /**
     * A failure shows the error dialog and ends the task failed.
     */
    public void execute() {
        try {
            // The file is chosen before any bytes are read, so getLocalFile is null before execute
            // and names the chosen file even if the copy then fails. A name shorter than three
            // characters is padded by createTempFile.
            _localFile = _temporary ? createTempFile(_pair.getName(), _suffix, true)
                                    : new File(_pair.getName() + _suffix);
            InputStream in = _pair.getURL().openStream();
            OutputStream out = new FileOutputStream(_localFile);
            byte[] buf = new byte[8192];
            long total = 0;
            // read returns -1 only at end of stream, so a read of zero bytes just loops again.
            for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                out.write(buf, 0, n);
                total += n;
                // Each call goes through Task.changed to the manager's table, so the running byte
                // count updates once per buffer of up to 8192 bytes.
                setMessage("Downloaded " + total + " bytes.");
            }
            in.close();
            out.close();
            setMessage("Saved " + total + " bytes to " + _localFile.getName() + ".");
        } catch (Exception e) {
            // Setting FAILED here keeps runTask from overwriting the status with DONE. The dialog
            // blocks this worker thread until dismissed, so the next queued task waits for it.
            setStatus(FAILED);
            setMessage("Failed: " + e);
            ErrorPrompter.showErrorDialog(null, "Problem downloading " + _pair.getURL() + ".", e);
        }
    }

    public File getLocalFile() {
        return _localFile;
    }

    public NameURLPair getNameURLPair() {
        return _pair;
    }

    /**
     * File.createTempFile, with a prefix shorter than three characters padded, and without
     * checked exceptions.
     */
    public static File createTempFile(String prefix, String suffix, boolean deleteOnExit) {
        // File.createTempFile rejects prefixes shorter than three characters, so "ab" becomes
        // "ab_" and "" becomes "___".
        while (prefix.length() < 3) {
            prefix += "_";
        }
        try {
            File result = File.createTempFile(prefix, suffix);
            if (deleteOnExit) {
                result.deleteOnExit();
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException("Cannot create a temporary file: " + e);
        }
    }

    protected NameURLPair _pair;
    protected String _suffix;
    protected boolean _temporary;
    protected File _localFile;
}
