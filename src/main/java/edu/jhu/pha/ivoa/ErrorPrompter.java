/*
 * Reports an exception twice: as a stack trace on standard error and in a modal Swing error
 * dialog. The dialog runs on the event dispatch thread whichever thread calls it.
 */
package edu.jhu.pha.ivoa;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Reports an error in a modal dialog and on standard error.
 */
public class ErrorPrompter {
    /**
     * Shows the message and the exception's text over parent and returns once the dialog is
     * dismissed. Safe from any thread: off the event thread it waits for the event thread.
     */
    public static void showErrorDialog(final Component parent, final String message,
                                       final Exception e) {
        // The trace is printed before the dialog, so it appears even if showing the dialog fails.
        e.printStackTrace();
        Runnable show = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(parent, message + "\n" + e, "Error",
                                              JOptionPane.ERROR_MESSAGE);
            }
        };
        // On the event thread the dialog runs directly, because invokeAndWait cannot be called
        // from that thread. Any other thread blocks until the user closes the dialog.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(show);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
