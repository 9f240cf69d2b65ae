package edu.jhu.pha.sdss.mirage.twoD2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;

/** This is for positioning the image in the center of the panel when it
    is smaller than the view port.
*/
class MattePanel extends JPanel {

    /** Constructor */
    public MattePanel(ImageDisplayPanel panel,
                      JComponent canvas) {
        setPanel(panel);
        
        // The canvas must be the first child, because both the layout and getPreferredSize read
        // component 0.
        add(canvas);
        setAutoscrolls(true);

        //this is to handle the positioning of the image in the panel
        //see java.awt.LayoutManager
        setLayout(new FlowLayout() {
                public void layoutContainer(Container target) {
                    // Layout runs under the AWT tree lock, as LayoutManager implementations do, so
                    // the children cannot change during placement.
                    synchronized(target.getTreeLock()) {
                        // Only the first child is positioned. Any other child keeps whatever
                        // bounds it already had.
                        Component comp = target.getComponent(0);
                        Dimension compSize = comp.getPreferredSize();
                        if(comp.isVisible()) {
                            // Centers the canvas. Example: panel 1200 wide, canvas 800 wide gives
                            // xpos 200.
                            int xpos= (MattePanel.this.getWidth() - 
                                compSize.width)/2;
                            int ypos = (MattePanel.this.getHeight() - 
                                compSize.height)/2;
                                
                            comp.setBounds(xpos,
                                           ypos,
                                           compSize.width,
                                           compSize.height);
                           
                        }
                      }
                }

            });
    }


    /** Preferred size is the canvas size plus the viewport extent.

    */

   public Dimension getPreferredSize() {
        Component comp = getComponent(0);
        Dimension compSize = comp.getPreferredSize();
        // Adding the viewport extent leaves half an extent of margin on each side of the centered
        // canvas. This lets any edge of the image scroll to the middle of the view. Example:
        // canvas 800, extent 400 gives 1200 with the canvas at x 200.
        Dimension extentSize = getViewport().getExtentSize();
        return new Dimension(compSize.width + extentSize.width,
                             compSize.height + extentSize.height);
    }

    
    /** Return the revision */
    public static String revision() {
        return "$Revision: 1.6 $";
    }

    protected ImageDisplayPanel _panel;

    //////////////
    //protected methods
    //////////////

    /** Return a reference to the viewport in the image display panel*/
    protected JViewport getViewport() {
        return getPanel().getViewport();
    }

    protected ImageDisplayPanel getPanel() {return _panel;}
    protected void setPanel(ImageDisplayPanel panel) {_panel = panel; }

} //end class
