/*
 * Lets a MimeBase pump AWT events from its own loop, keeping the chosen queue and dispatch thread
 * in static fields shared by every caller. The first call only sets things up: with no system
 * queue, pumping is switched off; mode 1 uses the system queue directly; otherwise an
 * EventQueueGuard is pushed when the MimeBase needs it or the call runs on the dispatch thread.
 * Later calls either dispatch one pending event to its component source (mode 1) or drain the
 * guard queue.
 */
package LanneTro;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Toolkit;

class EventPump {
    public static EventQueue eventQueue = null;
    public static Thread dispatchThread = null;
    public static int dispatchMode = MimeBase.getDispatchMode();
    private static final AWTEvent wakeupEvent = new DispatchEvent();

    public static void pumpEvents(MimeBase mimeBase) {
        if (eventQueue == null) {
            EventQueue systemQueue = null;
            try {
                // Any failure to reach the toolkit leaves systemQueue null, which takes the branch
                // that disables pumping.
                systemQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            } catch (Throwable th) {
            }
            if (systemQueue == null) {
                mimeBase.setEventPumpEnabled(false);
            } else if (dispatchMode == 1) {
                eventQueue = systemQueue;
            } else {
                if (EventQueue.isDispatchThread()) {
                    dispatchThread = Thread.currentThread();
                }
                // If none of these holds, eventQueue stays null and the next call repeats the
                // setup.
                if (mimeBase.isEventQueueRequired() || dispatchThread != null || EventQueue.isDispatchThread()) {
                    eventQueue = new EventQueueGuard();
                    systemQueue.push(eventQueue);
                }
            }
        } else if (dispatchMode == 1) {
            if (eventQueue.peekEvent() != null) {
                try {
                    AWTEvent nextEvent = eventQueue.getNextEvent();
                    Object source = nextEvent.getSource();
                    if (source instanceof Component) {
                        ((Component) source).dispatchEvent(nextEvent);
                    } else if (source instanceof MenuComponent) {
                        ((MenuComponent) source).dispatchEvent(nextEvent);
                    }
                } catch (Throwable th) {
                } finally {
                    // afterEventDispatch runs even when dispatch throws, since every Throwable is
                    // swallowed above.
                    mimeBase.afterEventDispatch();
                }
            }
        } else if (dispatchThread != null || EventQueue.isDispatchThread()) {
            try {
                if (eventQueue.peekEvent() != null) {
                    while (eventQueue.peekEvent() != null) {
                        ((EventQueueGuard) eventQueue).dispatchEvent(eventQueue.getNextEvent());
                    }
                } else {
                    eventQueue.postEvent(wakeupEvent);
                }
            } catch (Throwable th) {
            }
        }
    }
}
