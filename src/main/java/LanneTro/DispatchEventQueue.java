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
        // Popping clears Notifier.lastSource.
        Notifier.lastSource = null;
    }

    @Override
    public AWTEvent getNextEvent() throws InterruptedException {
        // On the dispatch thread, a pending notifier is dropped once pendingCount is above 1.
        if (Notifier.pendingNotifier != null && Notifier.pendingCount > 1 && EventQueue.isDispatchThread()) {
            Notifier.pendingNotifier = null;
        }
        return super.getNextEvent();
    }
}
