/*
 * Opens a small Swing window whose Retrieve button runs a chooser dialog and, on approval, queues
 * download tasks on a task manager; Quit or closing the window ends the process. begin must run
 * first, because retrieve and its helpers use the frame, chooser and task manager it creates.
 * retrieve queues the data downloads first, then one task per SIAP pair. When image prefetch is
 * on, each SIAP task reads its response and queues a further download for every image URL it
 * finds.
 */
import edu.jhu.pha.ivoa.DownloadTask;
import edu.jhu.pha.ivoa.ErrorPrompter;
import edu.jhu.pha.ivoa.NameURLPair;
import edu.jhu.pha.ivoa.Task;
import edu.jhu.pha.ivoa.TaskManager;
import edu.jhu.pha.ivoa.WSRetrievalChooser;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class VODownload {

    //
    // Static methods.
    //

    public static void main(String[] args) {
        new VODownload().begin(args);
    }

    //
    // Protected methods.
    //

    protected void begin(String[] args) {
        // The frame is created before the chooser but not yet shown, so a registry failure exits
        // with status 1 before any window appears.
        _frame = new JFrame("VODownload");

        try {
            _chooser = new WSRetrievalChooser();
        } catch (RemoteException e) {
            // The dialog has no parent because the frame is not visible yet; the exit below means
            // _tm and the buttons are never created in this case.
            ErrorPrompter.showErrorDialog(null, "Problem retrieving registry information", e);
            System.exit(1);
        }

        _tm = new TaskManager();

        // One row and two columns, filled in the order added: Retrieve on the left, Quit on the
        // right.
        JPanel controlPanel = new JPanel(new GridLayout(1, 2));
        controlPanel.add(new JButton(new AbstractAction("Retrieve...") {
            public void actionPerformed(ActionEvent e) {
                retrieve();
            }
        }));
        controlPanel.add(new JButton(new AbstractAction("Quit") {
            public void actionPerformed(ActionEvent e) {
                quit();
            }
        }));
        _frame.setContentPane(controlPanel);

        // Closing the window goes through quit as well, so it exits the process exactly as the
        // Quit button does.
        _frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                quit();
            }
        });

        _frame.pack();
        _frame.setVisible(true);
    }

    protected void retrieve() {
        // Treated as cancelled unless the dialog reports approval.
        int option = JOptionPane.CANCEL_OPTION;
        try {
            // The cast holds because the content pane was set to a JPanel. If the dialog throws,
            // option stays CANCEL_OPTION and nothing is queued.
            option = _chooser.showRetrieveDialog((JComponent) _frame.getContentPane());
        } catch (Exception e) {
            // Any exception from the dialog, not only a remote one, is reported here, and
            // retrieval then ends without queuing anything.
            ErrorPrompter.showErrorDialog(null, "Problem gathering search parameters.", e);
        }

        // Both helpers read the chooser state set by the dialog just closed; data tasks are added
        // before the SIAP tasks.
        if (option == JOptionPane.OK_OPTION) {
            retrieveData();
            retrieveImages();
        }
    }

    protected void retrieveImages() {
        NameURLPair[] urls = _chooser.getSIAPNameURLPairs();

        // The flag is read once, when the tasks are queued, and captured as a final copy, so a
        // later change in the chooser does not affect tasks already queued.
        final boolean fetchImages = _chooser.prefetchImages();

        for (int i = 0; i < urls.length; i++) {
            final NameURLPair url = urls[i];
            // Each task queues further tasks on the same _tm from inside its execute method.
            _tm.addTask(new Task("Downloading " + url.getName()) {
                public void execute() {
                    if (fetchImages) {
                        try {
                            setMessage("Retrieving image URLs...");
                            InputStream in = url.getURL().openStream();
                            // The SIAP response is parsed into image pairs named from this SIAP
                            // pair's name; any parse failure reaches the generic Exception branch
                            // below.
                            NameURLPair[] imageURLs = WSRetrievalChooser.getImageNameURLPairs(in, url.getName());
                            for (int i = 0; i < imageURLs.length; i++) {
                                // Image downloads get an empty suffix, unlike the ".xml" used for
                                // raw SIAP results and data results.
                                _tm.addTask(new DownloadTask(imageURLs[i], "", false));
                            }
                        } catch (MalformedURLException e) {
                            ErrorPrompter.showErrorDialog(null, "Bad url.", e);
                        } catch (IOException e) {
                            ErrorPrompter.showErrorDialog(null,
                                    "Problem retrieving SIAP data from " + url.getURL()
                                    + ".",
                                    e);
                        } catch (Exception e) {
                            ErrorPrompter.showErrorDialog(null,
                                    "Problem parsing SIAP data from " + url.getURL()
                                    + ".",
                                    e);
                        }
                    } else {
                        setMessage("Retrieving SIAP results...");
                        _tm.addTask(new DownloadTask(url, ".xml", false));
                    }
                    // Reached after either branch, including after an error dialog, so a failed
                    // SIAP fetch still ends with "Done."
                    setMessage("Done.");
                }
            });
        }
    }

    protected void retrieveData() {
        NameURLPair[] urls = _chooser.getNameURLPairs();

        for (int i = 0; i < urls.length; i++) {
            String name = urls[i].getName();
            // Only names starting with "CAS" get a number before ".xml". For example, pairs named
            // CAS, X, CAS on a first retrieval give "1.xml", ".xml", "2.xml".
            String suffix = ((!name.startsWith("CAS"))
                    ? ".xml" : nextCASIndex() +  ".xml");
            _tm.addTask(new DownloadTask(urls[i], suffix, false));
        }
    }

    protected void quit() {
        System.exit(0);
    }

    /**
     * Pre-increment, so the first call returns 1. The counter is a static field shared by every
     * instance and never reset, so numbering continues across retrievals.
     */
    protected int nextCASIndex() {
        return ++_nextCASIndex;
    }

    //
    // Protected statics.
    //

    protected static int _nextCASIndex = 0;

    //
    // Protected members.
    //

    protected JFrame _frame;
    /**
     * Assigned only in begin, so it is null if retrieve runs before begin.
     */
    protected WSRetrievalChooser _chooser;
    protected TaskManager _tm;
}
