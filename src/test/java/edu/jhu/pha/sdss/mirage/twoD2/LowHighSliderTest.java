/*
 * Checks that LowHighSlider keeps its two values at least 5 apart and inside 0 to 100 by pushing
 * the other value along.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import static org.junit.Assert.assertEquals;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class LowHighSliderTest {
    @Test
    public void pushedSliderKeepsTheGapInsideTheRangeWithOneEvent() {
        LowHighSlider s = new LowHighSlider(0, 100, 20, 50, 5);
        final int[] events = {0};
        s.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                events[0]++;
            }
        });
        // Low 70 passes high 50, so high is pushed to 70 + 5 = 75.
        s.setLowValue(70);
        assertEquals(75, s.getHighValue());
        // 98 + 5 would pass 100, so high stops at 100 and low is pulled back to 95.
        s.setLowValue(98);
        assertEquals(95, s.getLowValue());
        assertEquals(100, s.getHighValue());
        s.setHighValue(2);
        assertEquals(0, s.getLowValue());
        assertEquals(5, s.getHighValue());
        // One event per set call, even when both values moved.
        assertEquals(3, events[0]);
    }
}
