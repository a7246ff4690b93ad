package GardeZa;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

/**
 * An active AWT event whose dispatch does nothing.
 */
class PendingEvent
    extends AWTEvent
    implements ActiveEvent {
    PendingEvent() {
        super(new Object(), 0);
    }

    public void dispatch() {
    }
}
