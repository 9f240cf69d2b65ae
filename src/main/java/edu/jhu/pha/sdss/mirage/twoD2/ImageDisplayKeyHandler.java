/*
 * Switches the panel's active tool while the Control key is held and restores it on release,
 * always starting from the panel's unmodified tool so that repeated key-down events give the same
 * result.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class ImageDisplayKeyHandler implements KeyListener
{
    protected ImageDisplayPanel _panel;
    
    public ImageDisplayKeyHandler(final ImageDisplayPanel panel) {
        super();
        
        setPanel(panel);
    }
    
    // While Control is held, tools 1 and 2 are swapped; tool 0 stays.
    public void keyPressed(final KeyEvent e) {
        if(e.getKeyCode() == KeyEvent.VK_CONTROL) {
            // Tool codes other than 0, 1 and 2 match no case and leave the tool unchanged.
            switch(getPanel().getUnmodifiedTool()) {
              case 0:
                getPanel().setTool(0);
                break;
              case 1:
                getPanel().setTool(2);
                break;
              case 2:
                getPanel().setTool(1);
                break;
            }
        }
    }
    
    /**
     * Required by KeyListener; typed characters are not used.
     */
    public void keyTyped(final KeyEvent e) {
    }
    
    // Releasing Control restores the unmodified tool.
    public void keyReleased(final KeyEvent e) {
        if(e.getKeyCode() == KeyEvent.VK_CONTROL) {
            switch(getPanel().getUnmodifiedTool()) {
              case 0:
                getPanel().setTool(0);
                break;
              case 1:
                getPanel().setTool(1);
                break;
              case 2:
                getPanel().setTool(2);
                break;
            }
        }
    }

    public static String revision() {
        return "$Revision: 1.2 $";
    }
    
    protected ImageDisplayPanel getPanel() {
        return _panel;
    }
    
    protected void setPanel(final ImageDisplayPanel panel) {
        _panel = panel;
    }
}
