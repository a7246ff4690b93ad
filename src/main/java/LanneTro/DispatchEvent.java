package LanneTro;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

/**
 * Default implementation of the <code>ActiveEvent</code> interface.
 *
 * @see java.awt.AWTEvent
 */
class DispatchEvent extends AWTEvent implements ActiveEvent {

    /**
     *  Creates a dispatch event.
     */
    DispatchEvent() {
	super(new Object(), 0);
    }

    /**
     * Intentionally empty; dispatching this event does nothing.
     */
    public void dispatch() {
	// Do Nothing
    }
}
