/*
 * Presents a modal dialog in which the user types or picks an image location, either any URI or a
 * local file found through a file browser, and reports which control ended it. A static,
 * observable list holds the locations recorded so far, and the dialog's editable combo box
 * rebuilds its items from that list, but only between showOpenDialog registering it as a listener
 * and removing it. The OK button, Enter in the combo editor, Cancel and closing the window each
 * set the result option and hide the dialog, which lets the blocked showOpenDialog return that
 * option. getURL then turns the chosen text into a URL.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import edu.jhu.pha.ivoa.ErrorPrompter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is similar to the JFileChooser class, except that it accepts
 * general URIs instead of only File URIs.
 */
public class ImageChooser implements ActionListener
{
    // Public constants
    public static final int     APPROVE_OPTION  = 0;
    public static final int     CANCEL_OPTION   = 1;
    /**
     * Value set at the start of each showOpenDialog, so it is what the call returns if nothing
     * else sets the option before the dialog closes.
     */
    public static final int     ERROR_OPTION    = -1;
    
    /**
     * Shared by every chooser. An ImageChooserJComboBox registers on it while its dialog shows and
     * rebuilds its items on every change, so entries recorded in one chooser appear in all of them.
     */
    protected static final ActiveVector        IMAGE_URLS      = new ActiveVector();

    /**
     * Built as a field initializer, before the constructor creates the dialog, so the content pane
     * can add it; its own constructor copies the shared history as it is at that moment.
     */
    protected ImageChooserJComboBox             _uriField = new ImageChooserJComboBox();
    /**
     * Assigned by the ControlPanel constructor while createDialog runs; actionPerformed compares
     * event sources against it.
     */
    protected JButton                           _okButton;
    protected JDialog                           _dialog;
    protected JFileChooser                      _fileChooser;
    /**
     * Remembered by showOpenDialog so the Browse file dialog opens relative to the same component.
     */
    protected Component                         _parent;
    /**
     * Holds one of the three option constants, written through setOption by the buttons, the Enter
     * key and window closing.
     */
    protected int                               _option;
    /**
     * Kept in a field because inside the inner ControlPanel class 'this' names the panel, not the
     * chooser.
     */
    protected ActionListener                    _me = this;

    public ImageChooser() {
        this(null);
    }
    
    /**
     * A null directory leaves the file browser at its default starting directory.
     */
    public ImageChooser(final String initialDirectory) {
        super();
        
        _fileChooser = (
            initialDirectory == null ?
                new JFileChooser() : new JFileChooser(initialDirectory)
        );
        // The accept-all filter stays choosable while the image filter starts as the active one.
        _fileChooser.addChoosableFileFilter(_fileChooser.getAcceptAllFileFilter());
        _fileChooser.setFileFilter(new ImageFileFilter());
        
        _dialog = createDialog("Load Image");
        // Closing the window with the frame control counts as Cancel rather than leaving the
        // ERROR_OPTION set by showOpenDialog.
        _dialog.addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    setOption(CANCEL_OPTION);
                }
            }
        );
    }
    
    /**
     * Registered on the OK button next to that button's own action, so one click both approves the
     * dialog and records the typed or browsed URI in the shared history unless it is already
     * there. The add notifies the listening combo box, which rebuilds its items and loses its
     * selection, so the URI is selected again afterwards. A failure here is reported in an error
     * dialog; the approval comes from the other listener and still happens.
     */
    public void actionPerformed(final ActionEvent e) {
        if(e.getSource() == _okButton) {
            try {
                final String uri = (String) _uriField.getSelectedItem();
                if(!IMAGE_URLS.contains(uri)) {
                    IMAGE_URLS.add(uri);
                    _uriField.setSelectedItem(uri);
                }
            }
            catch(final Exception ex) {
                ErrorPrompter.showErrorDialog(
                    null, "Could not add selected image URI to pulldown menu.", ex
                );
            }
        }
    }

    /**
     * Blocks until the modal dialog is hidden and returns APPROVE_OPTION, CANCEL_OPTION, or
     * ERROR_OPTION if neither was set.
     */
    public int showOpenDialog(final Component parent) {
        setOption(ERROR_OPTION);
        
        _parent = parent;
        
        // The box follows the shared history only while the dialog shows, so the history keeps no
        // chooser that is done with. It first catches up on changes made meanwhile.
        final Object selection = _uriField.getSelectedItem();
        IMAGE_URLS.addPropertyChangeListener(_uriField);
        // A synthetic event makes the box rebuild from the history now; rebuilding clears the
        // selection, hence the save before and the restore after.
        _uriField.propertyChange(new PropertyChangeEvent(IMAGE_URLS, "IMAGE_URLS", null, IMAGE_URLS));
        _uriField.setSelectedItem(selection);
        _dialog.setLocationRelativeTo(parent);
        // Returns only after a button, the Enter key or window closing hides the dialog.
        _dialog.show();
        IMAGE_URLS.removePropertyChangeListener(_uriField);
        // Hidden, the dialog is released as well; the next show builds it again.
        _dialog.dispose();
        
        return getOption();
    }

    /**
     * Adds each URL's string form to the shared history without checking for duplicates; each add
     * fires its own change, so a showing box rebuilds once per URL.
     */
    public static synchronized void pushImageURLs(final URL[] urls) {
        for(int i = 0; i < urls.length; i++) {
            IMAGE_URLS.add(urls[i] + "");
        }
    }
    
    public URL getURL() throws URISyntaxException, MalformedURLException {
        // Get the selected item as a URI.
        URI uri = new URI((String) _uriField.getSelectedItem());

        // Check to see if the URI has a scheme component.
        if(uri.getScheme() == null) {
            // Assume that the URI is a file.
            uri = (new File(uri.toString()).toURI());
        }
        
        return uri.toURL();
    }
    
    public int getOption() {
        return _option;
    }
    
    public static String revision() {
        return "$Revision: 1.4 $";
    }
    
    protected JDialog createDialog(final String title) throws HeadlessException {
        // A modal dialog with no owner frame, so showing it blocks the caller until it is hidden;
        // the fixed size fits one row of fields above the buttons.
        final JDialog dialog = new JDialog((Frame) null, title, true);
        dialog.getContentPane().add(createContentPane());
        dialog.setSize(480, 150);
        
        return dialog;
    }
    
    protected JComponent createContentPane() {
        final JPanel pane = new JPanel() {
            // Places the three children in one row by child index, so the add order below (label,
            // field, button) must stay as it is. Label and button get their preferred widths and
            // the field takes the rest after four 5-pixel gaps: a 480-wide panel with a 30-wide
            // label and a 90-wide button leaves the field 480 - 30 - 90 - 20 = 340. Positions are
            // measured from the panel's own edge.
            public void doLayout() {
                final Component label = getComponent(0);
                final Component field = getComponent(1);
                final Component button = getComponent(2);
                final int vspace = 5;
                
                // Get the preferred sizes for each component.
                final Dimension lSize = label.getPreferredSize();
                final Dimension fSize = field.getPreferredSize();
                final Dimension bSize = button.getPreferredSize();
                
                // Calculate bounds for each component.
                final int lWidth = (int) lSize.getWidth();
                final int bWidth = (int) bSize.getWidth();
                final int fWidth = getWidth() - lWidth - bWidth - 4 * vspace;
                
                int x = vspace, y = vspace;
                label.setBounds(x, y, lWidth, (int) lSize.getHeight());
                x += lWidth + vspace;
                field.setBounds(x, y, fWidth, (int) fSize.getHeight());
                x += fWidth + vspace;
                button.setBounds(x, y, bWidth, (int) bSize.getHeight());
            }
        };   
        
        // Set the border on the panel.
        pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        final JLabel label = new JLabel("URI");
        final JButton browseButton = new JButton(
            new AbstractAction("Browse...") {
                // The chosen file goes into this box as an absolute file URI and is selected, but
                // not into the shared history; it enters the history only when OK or Enter records
                // it, and otherwise the next rebuild drops it from the list.
                public void actionPerformed(final ActionEvent e) {
                    if(_fileChooser.showOpenDialog(_parent) == JFileChooser.APPROVE_OPTION) {
                        final String selection = (
                            _fileChooser.getSelectedFile().toURI().toASCIIString()
                        );
                        _uriField.addItem(selection);
                        _uriField.setSelectedItem(selection);
                    }
                }
            }
        );

        // Add components to panel.
        pane.add(label);
        pane.add(_uriField);
        pane.add(browseButton);

        // Stacks the URI row above the OK and Cancel buttons.
        final Box contentPane = Box.createVerticalBox();
        contentPane.add(pane);
        contentPane.add(new ControlPanel());
        
        return contentPane;
    }

    /**
     * Editable combo box over the shared history; as a listener it rebuilds from that history, and
     * Enter in its editor approves the dialog directly.
     */
    protected class ImageChooserJComboBox extends JComboBox implements PropertyChangeListener {
        public ImageChooserJComboBox() {
            // Seeded from the history as it is now; later changes arrive through propertyChange
            // while the dialog shows.
            super(IMAGE_URLS.toArray(new Object[0]));
            
            setEditable(true);
            getEditor().addActionListener(
                new ActionListener() {
                    // Enter in the editor: a null or empty entry is ignored and leaves the dialog
                    // open; otherwise the entry is recorded once in the history, selected again
                    // after the rebuild that the add triggers, and the dialog closes as approved.
                    public void actionPerformed(final ActionEvent e) {
                        setEnabled(false);
                        final String selection = (String) getEditor().getItem();
                        if(selection != null && !"".equals(selection)) {
                            if(!IMAGE_URLS.contains(selection)) {
                                IMAGE_URLS.add(selection);
                            }
                            setSelectedItem(selection);
                            setOption(APPROVE_OPTION);
                            _dialog.hide();
                        }
                        setEnabled(true);
                    }
                }
            );
        }
        
        /**
         * Events from any other source are ignored. Items are replaced in history order, so the
         * box lists entries exactly as the shared vector holds them, and the previous selection is
         * lost.
         */
        public void propertyChange(final PropertyChangeEvent e) {
            if(e.getSource() == IMAGE_URLS) {
                setEnabled(false);
                removeAllItems();
                for(final Iterator i = IMAGE_URLS.iterator(); i.hasNext();) {
                    addItem(i.next());
                }
                setEnabled(true);
            }
        }
        
        /**
         * Keeps the inherited maximum width but caps the height at the preferred height, so a
         * layout that honours maximum sizes will not stretch the box vertically.
         */
        public Dimension getMaximumSize() {
            final Dimension result = super.getMaximumSize();
            result.setSize(result.getWidth(), getPreferredSize().getHeight());
            return result;
        }
        
        /**
         * Linear scan comparing each item with equals, stopping at the first match; false for an
         * empty box.
         */
        public boolean containsItem(final Object o) {
            boolean result = false;
            
            for(int i = 0; i < getItemCount() && !result; i++) {
                result = getItemAt(i).equals(o);
            }
            
            return result;
        }
    }

    /**
     * Constructed inside createContentPane; besides laying out OK and Cancel it assigns the outer
     * _okButton.
     */
    protected class ControlPanel extends JPanel {
        public ControlPanel() {
            setLayout(new FlowLayout());
            
            // Create okay button.
            _okButton = new JButton(
                new AbstractAction("OK") {
                    public void actionPerformed(final ActionEvent e) {
                        setOption(APPROVE_OPTION);
                        _dialog.hide();
                    }
                }
            );
            add(_okButton);
            // Second listener on the same button: the action above approves and hides, while the
            // chooser's actionPerformed records the URI.
            _okButton.addActionListener(_me);
            
            // Create cancel button.
            add(new JButton(
                new AbstractAction("Cancel") {
                    public void actionPerformed(final ActionEvent e) {
                        setOption(CANCEL_OPTION);
                        _dialog.hide();
                    }
                }
            ));
        }
    }
    
    protected void setOption(final int option) {
        _option = option;
    }
    
    /**
     * Vector that notifies registered listeners after every mutating call it overrides, whether or
     * not the contents actually changed.
     */
    protected static class ActiveVector extends Vector {
        protected PropertyChangeSupport _pcs = new PropertyChangeSupport(this);
        
        public ActiveVector() {
            super();
        }
        
        public void addPropertyChangeListener(final PropertyChangeListener listener) {
            _pcs.addPropertyChangeListener(listener);
        }
        
        public void removePropertyChangeListener(final PropertyChangeListener listener) {
            _pcs.removePropertyChangeListener(listener);
        }

        public void add(final int index, final Object element) {
            super.add(index, element);
            firePropertyChange();
        }

        public boolean add(final Object o) {
            final boolean result = super.add(o);
            firePropertyChange();
            return result;
        }

        public boolean addAll(final Collection c) {
            final boolean result = super.addAll(c);
            firePropertyChange();
            return result;
        }

        public boolean addAll(final int index, final Collection c) {
            final boolean result = super.addAll(index, c);
            firePropertyChange();
            return result;
        }

        public void addElement(final Object obj) {
            super.addElement(obj);
            firePropertyChange();
        }

        public void clear() {
            super.clear();
            firePropertyChange();
        }

        public void insertElementAt(final Object obj, final int index) {
            super.insertElementAt(obj, index);
            firePropertyChange();
        }

        public Object remove(final int index) {
            final Object result = super.remove(index);
            firePropertyChange();
            return result;
        }

        public boolean remove(final Object o) {
            final boolean result = super.remove(o);
            firePropertyChange();
            return result;
        }

        public boolean removeAll(final Collection c) {
            final boolean result = super.removeAll(c);
            firePropertyChange();
            return result;
        }

        public void removeAllElements() {
            super.removeAllElements();
            firePropertyChange();
        }

        public boolean removeElement(final Object obj) {
            final boolean result = super.removeElement(obj);
            firePropertyChange();
            return result;
        }

        public void removeElementAt(final int index) {
            super.removeElementAt(index);
            firePropertyChange();
        }

        protected void removeRange(final int fromIndex, final int toIndex) {
            super.removeRange(fromIndex, toIndex);
            firePropertyChange();
        }

        public boolean retainAll(final Collection c) {
            final boolean result = super.retainAll(c);
            firePropertyChange();
            return result;
        }

        public Object set(final int index, final Object element) {
            final Object result = super.set(index, element);
            firePropertyChange();
            return result;
        }

        public void setElementAt(final Object obj, final int index) {
            super.setElementAt(obj, index);
            firePropertyChange();
        }

        public void setSize(final int newSize) {
            super.setSize(newSize);
            firePropertyChange();
        }
        
        /**
         * A null old value means PropertyChangeSupport never suppresses the event as unchanged;
         * the new value is the shared history itself, which listeners read directly.
         */
        protected void firePropertyChange() {
            _pcs.firePropertyChange("IMAGE_URLS", null, IMAGE_URLS);
        }
    }
}
