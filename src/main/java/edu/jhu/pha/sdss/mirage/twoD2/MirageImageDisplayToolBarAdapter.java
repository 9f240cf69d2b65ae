package edu.jhu.pha.sdss.mirage.twoD2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import mirage.CanvasToolBarExposer;
import mirage.MirageGraphics;

/**
 * Adapter for Mirage ImageDisplayPanel
 **/   

public class MirageImageDisplayToolBarAdapter 
  implements ImageDisplayToolBar {


 /**********************************************************************
 * CONSTRUCTORS
 **********************************************************************/

  public MirageImageDisplayToolBarAdapter(MirageGraphics.CanvasToolBar listener) {
    _toolbar = listener;
    _exposer = new CanvasToolBarExposer(_toolbar);
    // _pcs must exist before addPropertyChangeListener below, which uses it.
    _pcs = new PropertyChangeSupport(this);
    initEavesdropping(_exposer);
    addPropertyChangeListener(listener);
  }

 /**********************************************************************
 * Eavesdropping on ToolBar Actions.
 * 
 * This adapter listens for actions on the canvas toolbar buttons and
 * fires an appropriate property change.
 **********************************************************************/

  protected CanvasToolBarExposer _exposer;

  public MirageGraphics.CanvasToolBar getListener() {
    return _toolbar;
  }

  protected MirageGraphics.CanvasToolBar _toolbar;

  protected PropertyChangeSupport _pcs;

  /**
   * Registers and unregisters property change listeners. 
   **/

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    _pcs.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    _pcs.removePropertyChangeListener(listener);
  }

  /**
   * Returns the current tool mode.
   * (Either BOX, ZOOM IN, or ZOOM OUT mode.)
   **/

  public int getTool() {
    return _tool;
  }

  /**
   * Sets a new tool mode.  Fires a PropertyChangeEvent indicating
   * the new mode.
   **/

  public void setTool(int tool) {
    // The event is built before _tool is updated, so its old value is the previous tool.
    // PropertyChangeSupport fires nothing when old and new are equal and non-null, so pressing the
    // same button twice sends no event.
    PropertyChangeEvent e = new PropertyChangeEvent(this,
						    "Tool",
						    new Integer(_tool),
						    new Integer(tool));
    _tool = tool;
    _pcs.firePropertyChange(e);
  }

  /**
   * Starts at 0, the value the box button sets.
   */
  protected int _tool;

  public static String revision() {
    return "$Revision: 1.2 $";
  }

  /**
   * Initializes listeners for the toolbar buttons.
   * Each button sets the tool mode, which fires a property change event.
   * This adapter class acts as a middle ground, because all of the
   * buttons manipulate only one property (_tool).  
   **/

  protected void initEavesdropping(CanvasToolBarExposer exposer) {
    // zoom in
    exposer.getEnlargeButton().addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  // Tool codes used here: 1 for enlarge, 2 for reduce, 0 for box.
	  setTool(1);
	}
      });
    
    // zoom out
    exposer.getReduceButton().addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  setTool(2);
	}
      });
    
    // box
    exposer.getBoxButton().addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  setTool(0);
	}
      });
  }
}
