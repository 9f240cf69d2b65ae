/*
 * A daemon thread, started by the constructor, checks every 50 ms for a showing JDialog and
 * disposes it. It then sets _closed and stops; any other dialogs showing in the same pass are
 * disposed too. As a daemon it never keeps the JVM running.
 */
package edu.jhu.pha.ivoa;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * Closes the first dialog that shows, as a user dismissing the error dialog would.
 */
public class DialogCloser extends Thread {
    public DialogCloser() {
        setDaemon(true);
        start();
    }

    public void run() {
        while (!_closed) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i] instanceof JDialog && windows[i].isShowing()) {
                    _closed = true;
                    windows[i].dispose();
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Volatile so that tests reading it see the polling thread's write.
     */
    public volatile boolean _closed;
}
