/*
 * Builds the image viewer's menu bar from a set of Swing actions, each calling into the
 * ImageDisplayPanel given by setPanel: loading an image through an ImageChooser, loading or
 * picking a colormap, inverting it, flipping, choosing an intensity scale and opening the scale
 * limits dialog. setPanel has to come before createJMenuBar, because building the Image and Scale
 * menus reads the panel's current flip and scale state to preset their items. A list groups the
 * scale, scale-parameter and colormap actions so setFITSActionsEnabled switches them together; the
 * named colormap actions join it when the Color menu is built.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import edu.jhu.pha.ivoa.ErrorPrompter;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class ImageDisplayActions
{
    protected ImageDisplayPanel _panel;
    
    /**
     * The action fields are instance initializers, which Java runs before this body whatever their
     * position below, so they already exist here. The list gets the six scale actions, Scale
     * Parameters and colormap Open; image Open, Flip and Invert are left out and so keep their
     * enabled state.
     */
    public ImageDisplayActions() {
        _fitsActions.addAll(Arrays.asList(new Action[] {
            SET_LINEAR_SCALE,
            SET_LOG_SCALE,
            SET_SQUARE_ROOT_SCALE,
            SET_SQUARE_SCALE,
            SET_HIST_EQ_SCALE,
            SET_ASINH_SCALE,
            SCALE_PARAMETERS,
            COLORMAP_LOAD,
        }));

        // Both choosers start in the process's working directory.
        setColormapChooser(new JFileChooser(System.getProperty("user.dir")));
        setImageChooser(new ImageChooser(System.getProperty("user.dir")));
    }
    
    public void setPanel(final ImageDisplayPanel panel) {
        _panel = panel;
    }
    
    public JMenuBar createJMenuBar() {
        final JMenuBar menubar = new JMenuBar();
        menubar.add(createFileMenu());
        menubar.add(createImageMenu());
        menubar.add(createScaleMenu());
        menubar.add(createColorMenu());
        
        return menubar;
    }
    
    /**
     * Affects only the actions in the list at call time; createColorMenu adds the named colormap
     * actions, so a call before the menu bar is built leaves those untouched.
     */
    public void setFITSActionsEnabled(final boolean enabled) {
        for(final Iterator i = _fitsActions.iterator(); i.hasNext();) {
            ((Action) i.next()).setEnabled(enabled);
        }
    }
    
    public static String revision() {
        return "$Revision: 1.19 $";
    }
    
    protected JMenu createFileMenu() {
        final JMenu menu = new JMenu("File");
        
        final JMenuItem imageLoad = new JMenuItem(IMAGE_LOAD);
        menu.add(imageLoad);
        
        return menu;
    }
    
    protected JMenu createImageMenu() {
        final JMenu menu = new JMenu("Image");
        
        final JCheckBoxMenuItem flipy = new JCheckBoxMenuItem(FLIPY);
        // The check mark starts from the panel's flip state; the action itself toggles the panel,
        // not the box.
        flipy.setState(getPanel().flipY());
        menu.add(flipy);
        
        return menu;
    }
    
    protected JMenu createScaleMenu() {
        final JMenu menu = new JMenu("Scale");
        final JRadioButtonMenuItem linear = new JRadioButtonMenuItem(SET_LINEAR_SCALE);
        final JRadioButtonMenuItem log = new JRadioButtonMenuItem(SET_LOG_SCALE);
        final JRadioButtonMenuItem square = new JRadioButtonMenuItem(SET_SQUARE_SCALE);
        final JRadioButtonMenuItem squareRoot = new JRadioButtonMenuItem(SET_SQUARE_ROOT_SCALE);
        final JRadioButtonMenuItem histEq = new JRadioButtonMenuItem(SET_HIST_EQ_SCALE);
        final JRadioButtonMenuItem asinh = new JRadioButtonMenuItem(SET_ASINH_SCALE);
        // Marks the radio item for the panel's current method; a value outside 0 to 5 leaves none
        // selected.
        final int method = getPanel().getIntensityScaleMethod();
        // Method codes: 0 linear, 1 log, 2 square root, 3 square, 4 hist eq, 5 asinh.
        linear.setSelected(method == 0);
        log.setSelected(method == 1);
        squareRoot.setSelected(method == 2);
        square.setSelected(method == 3);
        histEq.setSelected(method == 4);
        asinh.setSelected(method == 5);

        // Menu order puts square before square root, unlike the method numbering; the button group
        // keeps one item selected at a time.
        menu.add(linear);
        menu.add(log);
        menu.add(square);
        menu.add(squareRoot);
        menu.add(histEq);
        menu.add(asinh);
        
        final ButtonGroup bg = new ButtonGroup();
        bg.add(linear);
        bg.add(log);
        bg.add(square);
        bg.add(squareRoot);
        bg.add(histEq);
        bg.add(asinh);
        
        menu.addSeparator();
        
        final JMenuItem scaleParameters = new JMenuItem(SCALE_PARAMETERS);
        menu.add(scaleParameters);

        return menu;
    }
    
    /**
     * Builds one radio item per named colormap, each loading its resource through the panel, and
     * adds these actions to the list that is enabled together.
     */
    protected JMenu createColorMenu() {
        final CascadingMenu menu = new CascadingMenu("Color");
        final JMenuItem colormapLoad = new JMenuItem(COLORMAP_LOAD);
        
        try {
            final ButtonGroup bg = new ButtonGroup();
            // Keys are the menu labels and values are the resource names passed to loadColormap.
            final Map colormapNames = ColormapFactory.getColormapNames();
            
            for(final Iterator i = colormapNames.keySet().iterator(); i.hasNext();) {
                final String name = (String) i.next();
                final String resourceName = (String) colormapNames.get(name);
                
                // Create a new action.
                final Action a = new AbstractAction(name) {
                        public void actionPerformed(final ActionEvent e) {
                            try {
                                getPanel().loadColormap(resourceName);
                            }
                            catch(final Exception ex) {
                                ErrorPrompter.showErrorDialog(
                                    null, "Could not load colormap " + resourceName + ".", ex
                                );
                            }
                        }
                    };
                _fitsActions.add(a);
                
                // Add the action to the menu item.
                final JRadioButtonMenuItem button = new JRadioButtonMenuItem(a);
                // Only the radio mark is preset for the Identity entry; nothing is loaded here.
                if("Identity".equals(name)) {
                    button.setSelected(true);
                }
                bg.add(button);
                menu.add(button);
            }
            
            // Each insert goes to index 0, so the last one inserted comes first and the menu reads
            // Open..., separator, Invert, separator, then the colormaps.
            menu.forceInsertSeparator(0);
            menu.forceInsert(new JCheckBoxMenuItem(INVERT_COLORMAP), 0);
            menu.forceInsertSeparator(0);
            menu.forceInsert(colormapLoad, 0);
        }
        catch(final Exception e) {
            ErrorPrompter.showErrorDialog(
                null, "An unexpected exception occurred.", e
            );
        }
        
        return menu;
    }
    
    protected ImageDisplayPanel getPanel() {
        return _panel;
    }

    protected ImageChooser getImageChooser() {
        return _imageChooser;
    }
    
    protected void setImageChooser(final ImageChooser chooser) {
        _imageChooser = chooser;
    }
    
    protected JFileChooser getColormapChooser() {
        return _colormapChooser;
    }
    
    protected void setColormapChooser(final JFileChooser chooser) {
        _colormapChooser = chooser;
    }
    
    protected final List _fitsActions = new ArrayList();

    protected ImageChooser _imageChooser;
    
    protected JFileChooser _colormapChooser;

    /**
     * Loads the colormap from the chosen file's absolute path through the same panel call that the
     * named entries use; cancelling does nothing, and load failures go to an error dialog.
     */
    protected final Action COLORMAP_LOAD = new AbstractAction("Open...") {
            public void actionPerformed(final ActionEvent e) {
                final JFileChooser chooser = getColormapChooser();
                if(chooser.showOpenDialog(getPanel()) == JFileChooser.APPROVE_OPTION) {
                    try {
                        getPanel().loadColormap(chooser.getSelectedFile().getAbsolutePath());
                    }
                    catch(final Exception ex) {
                        ErrorPrompter.showErrorDialog(
                            null, "Could not load the selected colormap.", ex
                        );
                    }
                }
            }
        };

    /**
     * Only an approved chooser leads to a load; URI parsing, URL conversion and image loading
     * failures all end in the same error dialog.
     */
    protected final Action IMAGE_LOAD = new AbstractAction("Open...") {
            public void actionPerformed(final ActionEvent e) {
                final ImageChooser chooser = getImageChooser();
                if(chooser.showOpenDialog(getPanel()) == ImageChooser.APPROVE_OPTION) {
                    try {
                        getPanel().loadImage(chooser.getURL());
                    }
                    catch(final Exception ex) {
                        ErrorPrompter.showErrorDialog(
                            null, "Could not load the selected image.", ex
                        );
                    }
                }
            }
        };

    /**
     * Reads the check state from the menu item that fired; events from any other source are
     * ignored.
     */
    protected final Action INVERT_COLORMAP = new AbstractAction("Invert") {
            public void actionPerformed(final ActionEvent e) {
                if(e.getSource() instanceof JCheckBoxMenuItem) {
                    getPanel().setInvertColormap(
                        ((JCheckBoxMenuItem) e.getSource()).getState()
                    );
                }
            }
        };
    
    /**
     * Inverts the panel's current flip state each time it fires.
     */
    protected final Action FLIPY = new AbstractAction("Flip Horizontally") {
            public void actionPerformed(final ActionEvent e) {
                getPanel().setFlipY(!getPanel().flipY());
            }
        };
    
    /**
     * Each scale action passes its method code to the panel.
     */
    protected final Action SET_LINEAR_SCALE = new AbstractAction("Linear") {
            public void actionPerformed(final ActionEvent e) {
                getPanel().setIntensityScaleMethod(0);
            }
        };

    protected final Action SET_LOG_SCALE = new AbstractAction("Log") {
            public void actionPerformed(final ActionEvent e) {
                getPanel().setIntensityScaleMethod(1);
            }
        };

    protected final Action SET_SQUARE_ROOT_SCALE = new AbstractAction("Square Root") {
            public void actionPerformed(final ActionEvent e) {
                getPanel().setIntensityScaleMethod(2);
            }
        };

    protected final Action SET_SQUARE_SCALE = new AbstractAction("Square") {
            public void actionPerformed(final ActionEvent e) {
                getPanel().setIntensityScaleMethod(3);
            }
        };

    protected final Action SET_HIST_EQ_SCALE = new AbstractAction("Hist EQ") {
            public void actionPerformed(final ActionEvent e) {
                getPanel().setIntensityScaleMethod(4);
            }
        };

    protected final Action SET_ASINH_SCALE = new AbstractAction("Arcsinh") {
            public void actionPerformed(final ActionEvent e) {
                getPanel().setIntensityScaleMethod(5);
            }
        };
    
    /**
     * Opens the panel's low/high dialog.
     */
    protected final Action SCALE_PARAMETERS = new AbstractAction("Scale Parameters...") {
            public void actionPerformed(final ActionEvent e) {
                getPanel().getLowHighDialog().setVisible(true);
            }
        };
}
