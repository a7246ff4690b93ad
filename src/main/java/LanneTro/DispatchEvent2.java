/*
 * An AWT active event with a fresh source object, whose dispatch does nothing.
 */
package LanneTro;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

class DispatchEvent2 extends AWTEvent implements ActiveEvent
{
	DispatchEvent2()
	{
		super(new Object(), 0);
	}

	public void dispatch()
	{
	}
}
