/*
 * AWT event that is also an ActiveEvent, whose dispatch does nothing.
 */
package GardeZa;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

class ActiveTask
    extends AWTEvent
    implements ActiveEvent
{
    ActiveTask()
    {
        super(new Object(), 0);
    }

    public void dispatch()
    {
    }
}
