/*
 * Pumps AWT events by hand, in a mode read once from JdkAwareOptions. The first call only sets up
 * the queue: it marks the GUI unavailable when there is no system queue, uses the system queue
 * directly in mode 1, or else pushes a DispatchEventQueue on top of it. Later calls drain or
 * dispatch pending events. All state is static and shared by every caller.
 */
package LanneTro;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Toolkit;

class EventPump3 {
    public static EventQueue eventQueue = null;
    public static Thread dispatchThread = null;
    /**
     * Read once when the class loads; later changes to the option are not seen.
     */
    public static int mode = JdkAwareOptions.getEventMode();

    public static void pumpEvents(JdkAwareOptions control) {
        // The setup call returns without dispatching anything; events are pumped from the next
        // call on.
        if (eventQueue == null) {
            EventQueue systemQueue = null;
            try {
                systemQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            } catch (Throwable th) {
            }
            if (systemQueue == null) {
                // eventQueue stays null here, so every later call tries the setup again.
                control.setGuiAvailable(false);
                return;
            } else if (mode == 1) {
                eventQueue = systemQueue;
                return;
            } else {
                if (EventQueue.isDispatchThread()) {
                    dispatchThread = Thread.currentThread();
                }
                if (control.isCustomEventQueue() || dispatchThread != null || EventQueue.isDispatchThread()) {
                    eventQueue = new DispatchEventQueue();
                    systemQueue.push(eventQueue);
                    return;
                }
                // None of the conditions held, so eventQueue stays null and setup is retried on
                // the next call.
                return;
            }
        }
        if (mode != 1) {
            // Drains every pending event on the dispatch thread; if the queue is empty it posts
            // wakeupEvent instead.
            if (dispatchThread != null || EventQueue.isDispatchThread()) {
                try {
                    if (eventQueue.peekEvent() != null) {
                        while (eventQueue.peekEvent() != null) {
                            ((DispatchEventQueue) eventQueue).dispatchEvent(eventQueue.getNextEvent());
                        }
                        return;
                    }
                    eventQueue.postEvent(wakeupEvent);
                } catch (Throwable th2) {
                }
            }
        } else if (eventQueue.peekEvent() != null) {
            // the system queue is pumped by hand: deliver the next event straight to its source
            try {
                AWTEvent event = eventQueue.getNextEvent();
                Object source = event.getSource();
                if (source instanceof Component) {
                    ((Component) source).dispatchEvent(event);
                } else if (source instanceof MenuComponent) {
                    ((MenuComponent) source).dispatchEvent(event);
                }
            } catch (Throwable th3) {
            } finally {
                // Runs even when dispatching throws, so the control is told about each event taken
                // off the queue.
                control.onEventDispatched();
            }
        }
    }

    /**
     * One NullEvent is shared by every wakeup post.
     */
    private static final AWTEvent wakeupEvent = new NullEvent();
}
