/*
 * Listens to the canvas's mouse and motion events, keeping the panel and canvas given at
 * construction for subclasses to use. Only pointer entry does anything here: it asks for keyboard
 * focus so that key events reach the canvas's key listeners. Every other event is ignored unless a
 * subclass overrides it.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Mouse handler of the image canvas. This base only gives the canvas the keyboard focus when the
 * pointer enters it, so the key handler sees Control; subclasses do the tools' work.
 */
public class ImageDisplayMouseHandler implements MouseListener, MouseMotionListener
{
    protected ImageDisplayPanel     _panel;
    protected ImageDisplayCanvas    _canvas;

    public ImageDisplayMouseHandler(final ImageDisplayPanel panel,
                                    final ImageDisplayCanvas canvas) {
        super();

        _panel = panel;
        _canvas = canvas;
    }

    public void mouseEntered(final MouseEvent e) {
        // Focus is requested only within the window, so a pointer crossing the canvas of an
        // inactive window does not bring that window forward.
        _canvas.requestFocusInWindow();
    }

    public void mouseExited(final MouseEvent e) {
    }

    public void mousePressed(final MouseEvent e) {
    }

    public void mouseReleased(final MouseEvent e) {
    }

    public void mouseClicked(final MouseEvent e) {
    }

    public void mouseDragged(final MouseEvent e) {
    }

    public void mouseMoved(final MouseEvent e) {
    }

    protected ImageDisplayPanel getPanel() {
        return _panel;
    }
}
