/*
 * Takes EventItem entries off a shared Vector and passes each one's name and wrapped values to a
 * new request from the ServerContext. A failed event is replaced by an error event for proxyUser,
 * which is pushed back onto the same queue. The loop ends when stopped is set, after 20
 * consecutive empty polls, or when the sleep taken while there is no connector is interrupted.
 */
package LanneTro;

import java.util.Vector;

class EventDispatcher implements Runnable
{
	private ServerContext connection;
	private Vector eventQueue = null;
	public boolean stopped = false;

	public EventDispatcher(ServerContext connector, Vector eventQueue)
	{
		connection = connector;
		this.eventQueue = eventQueue;
	}
	@Override
	public void run()
	{
		EventItem event = null;
		int count = 0;
		Object context = null;
		// stops after 20 consecutive polls without an event
		while (!stopped && count < 20)
		{
			if (connection.getConnector() != null)
			{
				event = null;
				synchronized (eventQueue)
				{
					if (eventQueue.size() > 0)
					{
						event = (EventItem)(eventQueue.get(0));
						eventQueue.removeElementAt(0);
					}
					else
					{
						// count grows only if the queue is still empty after the wait, and it
						// resets to 0 once an event is taken.
						ThreadUtils.waitOn(eventQueue, 100);
						if (eventQueue.size() == 0)
							count++;
					}
					ThreadUtils.notifyWaiters(eventQueue);
				}
				if (event == null)
					continue;
				count = 0;
				try
				{
					connection.createRequest(null, null, null).putValueWithTriple(event.name, (event.first == null) ? null : new ItemView(event.first), event.fourth, (event.second == null) ? null : new ItemView(event.second), (event.third == null) ? null : new ItemView(event.third));
				}
				catch (Throwable e)
				{
					// Skipping events named after proxyUser keeps a failing error event from
					// requeuing itself forever.
					if (!FunctionUtil.isBlank(ServerContext.proxyUser) && !event.name.toLowerCase().equals(ServerContext.proxyUser.toLowerCase()))
					{
						ODataAnnotations evt = new ODataAnnotations();
						evt.putAttribute("message", "Exception caused when trying to execute the event " + event.name + ".\n" + ExceptionUtil.messageOf(e));
						evt.putAttribute("script", event.name);
						evt.putAttribute("type", "error");
						evt.putAttribute("timestamp", ProviderLogger.currentTimestamp());
						event = new EventItem(ServerContext.proxyUser, evt, null, null, null);
						synchronized (eventQueue)
						{
							eventQueue.add(event);
							ThreadUtils.notifyWaiters(eventQueue);
						}
					}
				}
			}
			else
			{
				try
				{
					Thread.sleep(500);
				}
				catch (Exception e)
				{
					break;
				}
			}
		}
	}
}
