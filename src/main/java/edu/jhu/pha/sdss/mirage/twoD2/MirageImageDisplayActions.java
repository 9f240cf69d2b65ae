/*
 * Builds the image display's menu bar by adding a "Data/Axes" menu to the one built by the
 * inherited createJMenuBar. The menu has four groups: overlay alignment, the fields related to
 * image x, y, RA and Dec, the monochrome selection color, and the selection size. Each menu item's
 * action changes one setting on the panel's overlay renderer and then repaints the panel.
 * getPanel() must already return a panel whose overlay renderer is a MirageOverlayRenderer before
 * createJMenuBar is called, because createAxisMenu reads and casts that renderer right away.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;

import mirage.MirageData;

/**
   Adds a "Data/Axes" menu to the image display menu bar for choosing the
   overlay alignment, the fields related to image x/y and RA/Dec, and the
   color and size of selections.
*/
public class MirageImageDisplayActions extends ImageDisplayActions {
    /** Constructor: keeps the dataset whose fields are offered in the menus*/
    public MirageImageDisplayActions(MirageData.Dataset dataset){
	_dataset = dataset; //this is the dataset holding the twoD2 data
    }	

    /**
     * The inherited menus are built first, so the Data/Axes menu is added after them.
     */
    public JMenuBar createJMenuBar() {
        JMenuBar menubar = super.createJMenuBar();
        menubar.add(createAxisMenu());
        return menubar;
    }

    /** Records CVS revision # 
	@return String value for CVS revision #
    */
    public static String revision() {
	return "$Revision: 1.4 $";
    }

    ///////////////////////////////////////////
    //protected methods
    ///////////////////////////////////////


    protected JMenu createAxisMenu() {
        // Every anonymous action below captures this one renderer, so a renderer swapped on the
        // panel later is not reached by the Relate, color or size items. Any renderer that is not
        // a MirageOverlayRenderer makes this cast throw ClassCastException.
        final MirageOverlayRenderer renderer =
            (MirageOverlayRenderer) getPanel().getOverlayRenderer();
            
        JMenu menu = new JMenu("Data/Axes");

        JMenu subMenu = new JMenu("Axes");
        ButtonGroup bg = new ButtonGroup();
        // The initial selection mirrors the renderer's current alignment.
        JRadioButtonMenuItem none = 
            new JRadioButtonMenuItem(NONE_ALIGNMENT);
        JRadioButtonMenuItem wcs = 
            new JRadioButtonMenuItem(WCS_ALIGNMENT);
        JRadioButtonMenuItem image = 
            new JRadioButtonMenuItem(IMAGE_COORDS_ALIGNMENT); 
        bg.add(none);
        bg.add(wcs);
        bg.add(image);
        // If the alignment matches none of the three constants, the Axes group starts with no item
        // selected.
        none.setSelected(renderer.getAlignment()
                         == OverlayRenderer.NONE);
        wcs.setSelected(renderer.getAlignment()
                        == OverlayRenderer.WCS);
        image.setSelected(renderer.getAlignment() 
                          == OverlayRenderer.IMAGE_COORDINATES);

        subMenu.add(none);
        subMenu.add(wcs);
        subMenu.add(image);
        menu.add(subMenu);
      

        
        
        //////////////////////////////////////////////
        subMenu = new JMenu("Relate");
        JMenu xMenu = new CascadingMenu("Image x");
        JMenu yMenu = new CascadingMenu("Image y");
        JMenu raMenu = new CascadingMenu("Image RA");
        JMenu decMenu = new CascadingMenu("Image Dec");
        
        ButtonGroup xbg = new ButtonGroup();
        ButtonGroup ybg = new ButtonGroup();
        ButtonGroup rabg = new ButtonGroup();
        ButtonGroup decbg = new ButtonGroup();

        // The index -1 means "no field". The mouse handler's getEntriesInRegion needs both RA and
        // Dec, or both x and y, to be set before it selects anything. Each NONE item starts
        // selected, but a later pattern match in the same group takes the selection from it.
        none = 
            new JRadioButtonMenuItem(new AbstractAction("NONE") {
        public void actionPerformed(ActionEvent e) {
            renderer.setXFieldIndex(-1);
                   getPanel().repaint();
            }
        });
       xbg.add(none); xMenu.add(none); none.setSelected(true);

       none = 
            new JRadioButtonMenuItem(new AbstractAction("NONE") {
        public void actionPerformed(ActionEvent e) {
            renderer.setYFieldIndex(-1);
                   getPanel().repaint();
            }
        });
       ybg.add(none); yMenu.add(none);  none.setSelected(true);


       none = 
           new JRadioButtonMenuItem(new AbstractAction("NONE") {
        public void actionPerformed(ActionEvent e) {
            renderer.setRAFieldIndex(-1);
                   getPanel().repaint();
            }
        });
       rabg.add(none); raMenu.add(none); none.setSelected(true);

       none = 
           new JRadioButtonMenuItem(new AbstractAction("NONE") {
        public void actionPerformed(ActionEvent e) {
            renderer.setDecFieldIndex(-1);
                   getPanel().repaint();
            }
        });
       decbg.add(none); decMenu.add(none); none.setSelected(true);


        // The names and types are parallel arrays read by the same i, so varName must be at least
        // as long as fieldType.
        String[] allVars = _dataset.format.varName;
        int[] fieldTypes =  _dataset.fieldType;
        //add the numeric fields
        if(fieldTypes != null) {
            // Counts only the numeric, named fields, so the index given to the renderer is a
            // field's position among those fields, not i. For example, with types NUMBER, text,
            // NUMBER, the third field gets index 1.
            int numNumVars = 0;
            // The first field whose name sounds like RA, or Dec, is preselected; later ones such as
            // raErr or dered_r are not.
            boolean raFound = false, decFound = false;

            for(int i = 0; i < fieldTypes.length; i++) {
                if(fieldTypes[i] == _dataset.NUMBER
                   && allVars[i] != null) {

                    // These are final copies because each anonymous action captures its own
                    // field's index and name.
                    final int index = numNumVars;
                    final String fieldName = allVars[i];
                    
                    numNumVars++;

                    //image x
                    JRadioButtonMenuItem b = 
                        new JRadioButtonMenuItem(new AbstractAction(fieldName) {
                public void actionPerformed(ActionEvent e) {
                    renderer.setXFieldIndex(index);
                           getPanel().repaint();
                    }
                });
                    xbg.add(b);
                    xMenu.add(b);
                    
                    //image y
                    b = new JRadioButtonMenuItem(new AbstractAction
                        (fieldName) {
                public void actionPerformed(ActionEvent e) {
                    renderer.setYFieldIndex(index);
                           getPanel().repaint();
                    }
                });
                    ybg.add(b);
                    yMenu.add(b);
                    
                    //image RA
                    b = new JRadioButtonMenuItem(new AbstractAction(fieldName) {
                public void actionPerformed(ActionEvent e) {
                    renderer.setRAFieldIndex(index);
                           getPanel().repaint();
                    }
                });
                    rabg.add(b);
                    raMenu.add(b);
                    //select it if it sounds like it
                    if(!raFound && RA_PATTERN.matcher(fieldName).find()) {
                        raFound = true;
                        b.setSelected(true);
                        renderer.setRAFieldIndex(index);

                    }

                    //image Dec
                    b = new JRadioButtonMenuItem(new AbstractAction(fieldName) {
                public void actionPerformed(ActionEvent e) {
                    renderer.setDecFieldIndex(index);
                           getPanel().repaint();
                    }
                });
                    decbg.add(b);
                    decMenu.add(b);
                    //select it if it sounds like it
                    if(!decFound && DEC_PATTERN.matcher(fieldName).find()) {
                        decFound = true;
                        b.setSelected(true);
                        renderer.setDecFieldIndex(index);

                    }
                    
                }
            }
            
        }
        
        
        subMenu.add(xMenu);
        subMenu.add(yMenu);
        subMenu.add(raMenu);
        subMenu.add(decMenu);
        menu.add(subMenu);
        
        /////////////////////////////////////////////////
        
        subMenu = new JMenu("Monochrome Selection Color");
        bg = new ButtonGroup();
        JRadioButtonMenuItem colorButton = null;
        // COLORS and COLOR_NAMES are read by the same index and both hold 13 entries. The
        // preselection compares with ==, so only a renderer holding the very same Color constant
        // gets a checked item.
        for(int i = 0; i < COLORS.length; i++) {
            final Color color = COLORS[i];
            String colorName = COLOR_NAMES[i];
            colorButton = 
                new JRadioButtonMenuItem(new AbstractAction(colorName) {
        public void actionPerformed(ActionEvent e) {
            renderer.setMonochromeColor(color);
                   getPanel().repaint();
            }
        });
            subMenu.add(colorButton);
            bg.add(colorButton);
            colorButton.setSelected(renderer.getMonochromeColor() == color);
        }
        menu.add(subMenu);
                
        ///////////////////////////////////////////
        subMenu = new JMenu("Selection Size");
        bg = new ButtonGroup();
        JRadioButtonMenuItem sizeButton = null;
        for(int i= 0; i < SIZES.length;i++) {
            final int size = SIZES[i];
            // Each label is the size's decimal text, for example "30". A highlight size not in
            // SIZES leaves the group with nothing checked.
            sizeButton = 
                new JRadioButtonMenuItem(new AbstractAction(size + "") {
        public void actionPerformed(ActionEvent e) {
            renderer.setHighlightSize(size);
                   getPanel().repaint();
            }
        });
            subMenu.add(sizeButton);
            bg.add(sizeButton);
            sizeButton.setSelected(renderer.getHighlightSize() == size);
        }
        menu.add(subMenu);
                
        return menu;
    }
    

    // protected static members
    /** Default pattern to help in recognising the RA variable */
    protected static final Pattern RA_PATTERN = 
        Pattern.compile("^RA|Alpha|Right.*Ascension", Pattern.CASE_INSENSITIVE);
    /** Default pattern to help in recognising the Dec variable */
    protected static final Pattern DEC_PATTERN = 
        Pattern.compile("^De", Pattern.CASE_INSENSITIVE);    
    /** Default base colors available for monochrome selection */
    protected static final Color[] COLORS = {
        Color.BLACK, Color.BLUE, Color.CYAN, Color.DARK_GRAY, Color.GRAY, 
        Color.GREEN, Color.LIGHT_GRAY, Color.MAGENTA, Color.ORANGE, 
        Color.PINK, Color.RED, Color.WHITE, Color.YELLOW
        };
    /** Names for color choices for monochrome selection*/
    protected static final String[] COLOR_NAMES = {
        "Black", "Blue", "Cyan", "Dark Grey", "Grey", "Green",
        "Light Grey", "Magenta", "Orange", "Pink", "Red",
        "White", "Yellow"
        };
    
    /** Different sizes of selections to offer */
    protected static final int[] SIZES = {
        10, 20, 30, 40, 50, 60, 70, 80, 90, 100
        };

   /** The MirageDataSet holding the information being displayed */
   protected MirageData.Dataset _dataset;
    
   
    /**
     * Unlike the Relate items, these field-initialized actions look up the panel's renderer each
     * time they fire. So getPanel() is only needed when a menu item is chosen, not when the object
     * is constructed.
     */
    protected final Action NONE_ALIGNMENT = 
    new AbstractAction("None") {
        public void actionPerformed(ActionEvent e) {
            getPanel().getOverlayRenderer().setAlignment
                (OverlayRenderer.NONE);
            getPanel().repaint();
        }
    };

protected final Action WCS_ALIGNMENT = 
    new AbstractAction("WCS") {
        public void actionPerformed(ActionEvent e) {
            getPanel().getOverlayRenderer().setAlignment
                (OverlayRenderer.WCS);
            getPanel().repaint();
        }
    };


protected final Action IMAGE_COORDS_ALIGNMENT = 
    new AbstractAction("Image Coordinates") {
        public void actionPerformed(ActionEvent e) {
            getPanel().getOverlayRenderer().setAlignment
                (OverlayRenderer.IMAGE_COORDINATES);
            getPanel().repaint();
        }
    };
    
}//end class
