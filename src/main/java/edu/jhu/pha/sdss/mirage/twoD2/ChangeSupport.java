/*
 * Shared listener bookkeeping: objects hold one ChangeSupport, delegate add and remove to it, and
 * call fireStateChanged after a change. Every event names the source given to the constructor.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/** Keeps a list of ChangeListeners and sends them ChangeEvents on behalf
    of a source object.
*/
public class ChangeSupport {
    /** Constructor. source is the source of every event fired. */
    public ChangeSupport(Object source) {
        _source = source;
    }

    public void addChangeListener(ChangeListener listener) {
        _listeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        _listeners.remove(ChangeListener.class, listener);
    }

    /** Sends one ChangeEvent to every listener. */
    public void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(_source);
        // getListeners returns a new array, so a listener added or removed during delivery affects
        // only later events.
        ChangeListener[] listeners =
            (ChangeListener[]) _listeners.getListeners(ChangeListener.class);
        for(int i = 0; i < listeners.length; i++) {
            listeners[i].stateChanged(e);
        }
    }

    protected Object _source;
    protected EventListenerList _listeners = new EventListenerList();
}
