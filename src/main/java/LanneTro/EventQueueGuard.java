/*
 * Overrides AWT event queue hooks. push pops this queue before pushing the new one, and pop clears
 * EventPump.eventQueue after the base pop. getNextEvent clears EventPump.dispatchThread when it is
 * called on the dispatch thread with a dispatch mode above 1.
 */
package LanneTro;

import java.awt.AWTEvent;
import java.awt.EventQueue;

class EventQueueGuard extends EventQueue
{
    @Override
    protected void dispatchEvent( AWTEvent event ) {

        super.dispatchEvent( event );
    }

    @Override
    public void push( EventQueue newEventQueue ) {

        pop( );

        super.push( newEventQueue );
    }

    @Override
    protected void pop( ) {
        super.pop( );

        EventPump.eventQueue = null;
    }

    @Override
    public AWTEvent getNextEvent( )
        throws
            InterruptedException {
        if ( EventPump.dispatchThread != null && EventPump.dispatchMode > 1 && EventQueue.isDispatchThread( ) ) {
            EventPump.dispatchThread = null;
        }
        return super.getNextEvent( );
    }
}
