/*
 * Supplies the panel's starting tool through getTool and later changes through the listener, which
 * the panel registers once in its constructor.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import java.beans.PropertyChangeListener;

/**
 * The tool bar an image display panel follows. It fires a "Tool" property change (an Integer:
 * 0 box, 1 zoom in, 2 zoom out) when the user picks another tool.
 */
public interface ImageDisplayToolBar
{
    public void addPropertyChangeListener(PropertyChangeListener listener);

    public int getTool();
}
