package edu.jhu.pha.sdss.mirage.twoD2;

import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
    Simple class for creating a pair of JSliders, one to denote the low
    end of a range and the other the high end of the range. Listeners
    registered here are notified with ChangeEvents.
*/
public class LowHighSlider extends JPanel implements ChangeListener {
    /** Constructor. Creates a LowHighSlider w/ left of low and right of high set at gap
        See JSlider constructor.
    */
    public LowHighSlider(int min,
                         int max,
                         int lowValue,
                         int highValue,
                         int gap) {

        super(new GridLayout(2, 1));
        
    
        // Both sliders share the same min and max, so range checks can read the bounds from the
        // low slider alone.
        _lowSlider = new JSlider(min, max, lowValue);
        _highSlider = new JSlider(min, max, highValue);
        setGap(gap);


        // Listeners are added only after both initial values and the gap are set, so building the
        // widget fires nothing to listeners.
        _lowSlider.addChangeListener(this);
        _highSlider.addChangeListener(this);

        Box lowPanel = Box.createHorizontalBox();
        Box highPanel = Box.createHorizontalBox();
        lowPanel.add(new JLabel(" Low"));
        lowPanel.add(_lowSlider);
        highPanel.add(new JLabel("High"));
        highPanel.add(_highSlider);
        this.add(lowPanel);
        this.add(highPanel);
    }

    /** Adds a ChangeListener that is notified when the range changes.
       When both sliders have to be moved, only one ChangeEvent is
       broadcast once both have reached their final values.
    */
    public void addChangeListener(ChangeListener listener){
	    _changeSupport.addChangeListener(listener);
    }
   /** Remove   ChangeListener */
    public void removeChangeListener(ChangeListener listener){
	    _changeSupport.removeChangeListener(listener);
    }
    /** This triggers the ChangeEvent that will be sent out (if allowed).
	
    */
    public void stateChanged(ChangeEvent e){
	//workaround to deal with final values to be known before
	//final event is sent from high or low
	if((e.getSource() == _lowSlider && getHighValue() <= getLowValue())
	   ||
	   (e.getSource() == _highSlider && getLowValue() >= getHighValue())) {

	    // Reached when the moved slider meets or crosses the other one. Both values are then
	    // recomputed so they stay a gap apart. Example: min 0, max 100, gap 5, high at 90, low
	    // dragged to 98: 98+5 > 100, so low becomes 95 and high becomes 100.
	    int[] vals = 
		figureOutActualValues(getLowValue(),
				      getHighValue(),
				      e.getSource() == _lowSlider);
            // The queue decision compares the new values with the current ones, so it must run
            // before the setters. Each setter re-enters stateChanged through the slider's
            // listener, and that nested call sees only a partly updated pair.
            setQueueChangeEvents(queueChangeEvents(vals[0], vals[1]));
	    setLowValue(vals[0]);
	    setHighValue(vals[1]);
	}
        
        //figure out whether this would be first change event after
        // a pair of otherwise identical ones from low and high
        // sliders
        else if(queueChangeEvents()) {
            
            //remember this event until an event from the other
            // slider arrives, then fire
            if(getLastEvent() == null
               || e.getSource() == getLastEvent().getSource()) 
                setLastEvent(e);
            else {
                // This is the event from the other slider, which completes the pair. The flag and
                // the stored event are cleared before firing, so the next move starts with no
                // pending event.
                setQueueChangeEvents(false);
                setLastEvent(null);
                _changeSupport.fireStateChanged();
            }
        }
        //if queuing is off notify listeners immediately
        else 
            _changeSupport.fireStateChanged();
        
        
    }

    /**
     * True while the user is still dragging either slider. Listeners can check this to delay work
     * until the mouse is released.
     */
    public boolean getValueIsAdjusting() {
        return _lowSlider.getValueIsAdjusting() ||
          _highSlider.getValueIsAdjusting();
    }
   
    /** @return the current value of _gap, the distance kept between the
            low and high values when one slider pushes the other.
	
    */
    public int getGap(){
	return _gap;
    }
   /** @return lower ( _lowSlider) slider's value */
    public int getLowValue(){
	return _lowSlider.getValue();
    }

   /** @param value set the value of the lower ( _lowSlider)  slider */
    public void setLowValue(int value){
	_lowSlider.setValue(value);
    }

   /** @return upper ( _highSlider) slider's value */
    public int getHighValue(){
	return _highSlider.getValue();
    }
   /** @param value set the value of the upper ( _highSlider)  slider */
    public void setHighValue(int value){
	_highSlider.setValue(value);
    }
    public void setMajorTickSpacing(int n) { 
        _lowSlider.setMajorTickSpacing(n);
        _highSlider.setMajorTickSpacing(n); 
    }

    public void setMinorTickSpacing(int n) { 
        _lowSlider.setMinorTickSpacing(n);
        _highSlider.setMinorTickSpacing(n); 
    }

    public void setPaintLabels(boolean b) {
        _lowSlider.setPaintLabels(b);
        _highSlider.setPaintLabels(b);
    }

    public void setPaintTicks(boolean b) {
        _lowSlider.setPaintTicks(b);
        _highSlider.setPaintTicks(b);
    }

    public void setPaintTrack(boolean b) {
        _lowSlider.setPaintTrack(b);
        _highSlider.setPaintTrack(b);
    }

   /** @return the slide's minimum value  */
    // If changed so that low values are on high end then need
    // to check getMaximum() instead of getMinimum()
    public int getMinimum(){
	// Correct only while both sliders keep the same bounds, as the constructor sets them.
	return _lowSlider.getMinimum();
    }
    
   /** @return the slide's maximum value  */
    public int getMaximum(){
	return _lowSlider.getMaximum();
    }

    public static String revision(){
	return "$Revision: 1.5 $";
    }

    //////////////////////////////
    // protected members
    ///////////////////////////

   /** USed to fire when ChangeEvent is required */
    protected ChangeSupport _changeSupport = new ChangeSupport(this);

/** Gap between lower, upper sliders. */
protected int _gap;

/** The upper slider */
protected JSlider _highSlider;

/** The lower slider */
protected JSlider _lowSlider;

/** Queues the firing of ChangeEvents if appropriate. */
protected boolean _queueChangeEvents;

/** Holds the last event received whie waiting for other to 
   arrive to decide whether
   to fire off a ChangeEvent to listeners */
protected ChangeEvent _lastEvent;


    ///////////
    //protected methods
    ///////////
    

    /** Set the value of _gap. The value desired difference between the high
	and low values
	
    */
    protected void setGap(int gap){
	_gap = gap;
    }

    /**  this method called only when a user moves either the high or
	 low sliders. It returns an array of length 2 with the values which
	 slider s should actually get.
	 
	 @param low: suggested value of low slider
	 @param high: suggested value of high slider
	 @param lowPrecedent: true if low takes precedence over high. Usually
	 going to be the case.

    */
    protected int [] figureOutActualValues(int low, int high, 
					   boolean lowPrecedent){
	// result[0] is the low value and result[1] is the high value.
	int result[] = new int[2];
	int gap = getGap();
	int min = getMinimum();
	int max = getMaximum();
	
	 if(lowPrecedent){ //low takes precedence in moving  while its gap where it is
	    // High is pushed only when low has reached or passed it. Otherwise the suggested values
	    // are returned unchanged.
	    if(getHighValue() <= low) {
		//making sure low gets a uniform gap btw min and max
		if(low+gap <= max){

		    result[0] = low;
		    result[1] = low+gap;
		}
		else {
		    // Low is clamped so high can sit at max. Example: max 100, gap 10, low 95 gives 90 and
		    // 100.
		    result[0] = max - gap;
		    result[1] = max;
		}
	    }
	    else{
		result[0] = low;
		result[1] = high;
	    }
	}//end else 
	 else{ //high takes precedence in moving  while its gap where it is
	    if(getLowValue() >= high){
		//making sure high gets a uniform gap btw min and max
		if(high-gap >= min){

		    result[0] = high-gap;
		    result[1] = high;
		}
		else {
		    result[0] = min;
		    result[1] = min + gap;
		}
	    }
	    else{ //Low,high placements OK so no need to change
		result[0] = low;
		result[1] = high;
	    }
	}//end else

	return result;
    }
    
   /** returns true if Change evens should be queued till later (guaranteed certain)
       or should be fired off immediately
       
   */
    protected boolean queueChangeEvents(int lowValue, int highValue){
	   //both sliders are about to change, so wait for both events

 return getLowValue() != lowValue && getHighValue() != highValue;
   }
    /** If true, Change events will be queued till later (guaranteed certain)
	*/
   protected boolean queueChangeEvents(){ return _queueChangeEvents;}
   /**
    * Set to true only when a recomputation changes both sliders. It is cleared once the second
    * slider's event arrives.
    */
   protected void setQueueChangeEvents(boolean queue) {_queueChangeEvents = queue;}
   protected ChangeEvent getLastEvent(){ return _lastEvent;}
   protected void setLastEvent(ChangeEvent e){_lastEvent = e;}

    
    
}//end class
