package LanneTro;

import java.awt.AWTEvent;
import java.awt.EventQueue;

class DispatchEventQueue extends EventQueue {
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
        // Popping clears EventPump3.eventQueue.
        EventPump3.eventQueue = null;
    }

    @Override
    public AWTEvent getNextEvent() throws InterruptedException {
        // On the dispatch thread, the remembered dispatch thread is dropped once mode is above 1.
        if (EventPump3.dispatchThread != null && EventPump3.mode > 1 && EventQueue.isDispatchThread()) {
            EventPump3.dispatchThread = null;
        }
        return super.getNextEvent();
    }
}
