package LanneTro;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Toolkit;

/**
 * Pumps AWT events for a <code>MimeBase2</code>, either straight from
 * the system event queue or through a custom queue pushed on top of it.
 */
class EventPump2
{

	/**
	 * The event queue being pumped
	 */
	public static EventQueue eventQueue = null;

	/**
	 * The event dispatch thread, if the pump was attached from it
	 */
	public static Thread dispatchThread = null;

        /**
         * The pumping mode; 1 pumps the system event queue directly.
         */
        public static int mode = MimeBase2.getPumpMode();

	/**
	 * Event posted to keep the dispatching thread pumping.
	 */
	private static final AWTEvent wakeupEvent = new DispatchEvent2();

	/**
	 * Pumps pending events. The first call only attaches to the event
	 * queue.
	 *
         * @param   mimeBase  The object invoking the pump.
	 */
	public static void pumpEvents(MimeBase2 mimeBase)
	{
		// The first call only attaches to the queue and dispatches nothing.
		if (eventQueue == null)
		{
			// Locate the system event queue
			EventQueue queue = null;
			try
			{
				queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			}
			catch (Throwable t)
			{
			}

			// Validate
			if (queue == null)
			{
				// Without a system queue, pumping is turned off for this caller.
				mimeBase.onStateChange(false);
				return;
			}

			// Attach to the queue
                        if (mode == 1)
			{
				eventQueue = queue;
			}
			else
			{
				// Remember the dispatching thread if any
				if (EventQueue.isDispatchThread())
				{
					dispatchThread = Thread.currentThread();
				}

				// Install a custom event queue on top of the system queue
				if (mimeBase.isUseCustomEventQueue() ||
					dispatchThread != null ||
					EventQueue.isDispatchThread())
				{
					// A custom queue is pushed only when there are listeners or the caller is on
					// the dispatch thread; otherwise the queue stays null and the next call tries
					// to attach again.
					eventQueue = new PumpEventQueue();
					queue.push(eventQueue);
				}
			}
                }
                else if (mode == 1)
		{
			// Dispatch one event from the system queue
			if (eventQueue.peekEvent() != null)
			{
				AWTEvent event = null;

				try
				{
					// Pick the first event in the queue
					event = eventQueue.getNextEvent();

					// Redirect the event to its source component
					Object target = event.getSource();

					if (target instanceof Component)
						((Component) target).dispatchEvent(event);
					else
						if (target instanceof MenuComponent)
						((MenuComponent) target).dispatchEvent(event);
				}
				catch (Throwable t)
				{
					// A dispatch error ends this call, but afterDispatch still runs.
					return;
				}
				finally
				{
					mimeBase.afterDispatch();
				}
			}
                }
                else
		{
			// Only pump from the dispatching thread
			if (dispatchThread != null ||
				EventQueue.isDispatchThread())
			{
				try
				{
					// Dispatch all pending events directly
					if (eventQueue.peekEvent() != null)
					{
						while (eventQueue.peekEvent() != null)
						{
							((PumpEventQueue) eventQueue).dispatchEvent(
								eventQueue.getNextEvent());
						}
					}
					else
					{
						// Post a wakeup event so pumping continues
						eventQueue.postEvent(wakeupEvent);
					}
				}
				catch (Throwable t)
				{
				}
			}
		}
	}
}
