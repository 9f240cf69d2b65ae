/*
 * Menu that keeps its item count within the screen height. Once an item would not fit, it adds a
 * "More..." submenu and sends that item and all later ones there, and the submenu overflows the
 * same way.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import java.awt.Toolkit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/** A JMenu that puts the items that would not fit on the screen into a
    "More..." submenu, which cascades the same way.
*/
public class CascadingMenu extends JMenu {
    public CascadingMenu(String s) {
        super(s);
    }

    /** Adds the item here while it fits, else to the "More..." submenu. */
    public JMenuItem add(JMenuItem item) {
        if(_more == null) {
            // One place is kept for the "More..." item itself.
            int fits = Toolkit.getDefaultToolkit().getScreenSize().height
                / item.getPreferredSize().height;
            if(getMenuComponentCount() + 1 < fits) {
                return super.add(item);
            }
            _more = new CascadingMenu("More...");
            super.add(_more);
        }
        return _more.add(item);
    }

    /** Inserts the item into this menu itself at index, whether it fits or not. */
    public void forceInsert(JMenuItem item, int index) {
        super.insert(item, index);
    }

    /** Inserts a separator into this menu itself at index. */
    public void forceInsertSeparator(int index) {
        super.insertSeparator(index);
    }

    /** The submenu that takes the items past what fits, or null while all fit. */
    protected CascadingMenu _more;
}
