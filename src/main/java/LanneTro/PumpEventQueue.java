package LanneTro;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/**
 * The queue EventPump2 pushes on top of the system queue; it opens dispatchEvent to the pump and
 * clears the pump's queue when it is popped.
 */
class PumpEventQueue extends EventQueue {
    @Override
    protected void dispatchEvent(AWTEvent event) {
        super.dispatchEvent(event);
    }

    @Override
    public void push(EventQueue queue) {
        // The current queue is popped before the new one is pushed, so only one replacement queue
        // is ever stacked.
        pop();
        super.push(queue);
    }

    @Override
    protected void pop() {
        super.pop();
        // Popping clears EventPump2.eventQueue.
        EventPump2.eventQueue = null;
    }

    @Override
    public AWTEvent getNextEvent() throws InterruptedException {
        // On the dispatch thread, the remembered dispatch thread is dropped once mode is above 1.
        if (EventPump2.dispatchThread != null && EventPump2.mode > 1 && EventQueue.isDispatchThread()) {
            EventPump2.dispatchThread = null;
        }
        return super.getNextEvent();
    }
}
