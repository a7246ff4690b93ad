/*
 * An AWT event whose dispatch does nothing, with a new Object as its source.
 */
package LanneTro;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

class NullEvent extends AWTEvent implements ActiveEvent {

	NullEvent() {
		super(new Object(), 0);
	}

	public void dispatch() {
	}
}
