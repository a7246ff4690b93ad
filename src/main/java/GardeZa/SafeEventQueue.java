package GardeZa;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/**
 * Event queue that clears the shared queue state when it is popped.
 */

class SafeEventQueue extends EventQueue
{
  // --------------------------------
  // Overridden Methods
  // --------------------------------

  // Dispatches the event normally.

  @Override
  protected void dispatchEvent(AWTEvent event)
  {
    super.dispatchEvent(event);
  }

  // Pops this queue before pushing the new one.

  @Override
  public void push(EventQueue newEventQueue)
  {
    // The current queue is popped before the new one is pushed, so pushes replace rather than
    // nest.
    pop();
    
    super.push(newEventQueue);
  }

  // Pops the queue and clears the shared queue reference.

  @Override
  protected void pop() 
  { 
    super.pop(); 

    // Set after super.pop() returns, so the shared reference is cleared only after the queue is
    // removed.
    EventQueueState.activeQueue = null;
  }

  @Override
  public AWTEvent getNextEvent() throws InterruptedException 
  {
    // Drop the pending reference once nested on the dispatch thread.
    if (EventQueueState.pending != null && EventQueueState.nestingLevel > 1 && EventQueue.isDispatchThread())
      EventQueueState.pending = null;
    
    return super.getNextEvent();
  }
}
