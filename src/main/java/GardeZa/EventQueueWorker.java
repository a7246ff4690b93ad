package GardeZa;

import java.util.Vector;

/**
 * Dispatches queued events until it is stopped or stays idle too long.
 */
class EventQueueWorker implements Runnable
{
	private Operation3 owner;
	private Vector queue = null;
	public boolean stopped = false;


	/**
	 * This constructor create a instance of this class.
	 * 
	 * @param owner the runner that dispatches the events.
	 * @param queue the references to the delayed execution queue.
	 */
	public EventQueueWorker(OperationRunner owner, Vector queue)
	{
		// An owner that is not an Operation3 fails here with ClassCastException.
		this.owner = (Operation3) owner;
		this.queue = queue;
	}
	
	
	@Override
	public void run()
	{
		QueuedEvent event = null;
		int counter = 0;

		// LOOP until either this thread is stopped explicitly or 
		// the idle time of waiting new events exceed a particular limitation.
		while(!stopped && counter < 20)
		{
			event = null;
					
			// While there is no transport, the loop checks again every 500 ms without touching the
			// queue or the idle counter. An interrupt ends the thread.
			if(owner.getTransport() == null)
			{
				try
				{
					Thread.sleep(500);
				}
				catch(Exception ex) { break; }

				continue;
			}

			// RETRIEVE first event from the dynamic array. 
			synchronized(queue)
			{
				if(queue.size() > 0)
				{
					event = (QueuedEvent)queue.get(0);
					queue.removeElementAt(0);
				}
				else
				{
					// Only a poll that still finds the queue empty counts as idle. Twenty empty
					// polls in a row end the loop.
					ThreadUtil.waitOn(queue, 100);
					if(queue.size() == 0)
						counter++;
				}
				
				// Wakes other threads waiting on the queue after every take and after every empty
				// poll.
				ThreadUtil.notifyWaiters(queue);
			}

			// IF no queued event waiting for the execution then go back 
			// to the next round of waiting.
			if(event == null)
				continue;

			// RESET the counter.
			counter = 0;

			try
			{
				// A new context is created for every event. Event fields that are null are passed
				// as null; the others are wrapped in a BusItemAdapter.
				owner.createContext(null, null, null).invoke(
					event.name,
					(event.first == null) ? null
						: new BusItemAdapter(event.first),
					event.values,
					(event.second == null) ? null
						: new BusItemAdapter(event.second),
					(event.third == null) ? null
						: new BusItemAdapter(event.third));
			}
			catch(Throwable ex)
			{
				// The name comparison ignores case, so a failure in the event named by defaultUser
				// never queues another error event for itself. Nothing is queued when defaultUser
				// is empty.
				if(!StringUtil.isEmpty(Operation3.defaultUser)
					&& !event.name.toLowerCase().equals(Operation3.defaultUser
					.toLowerCase()))
				{
					String msg = "Exception caused when trying to execute the event "
						+ event.name + ".\n"
						+ ErrorUtil.format(ex);
					RsbItem info = new RsbItem();
					
					info.putValue("message", msg);
					info.putValue("script", event.name);
					info.putValue("type", "error");
					info.putValue("timestamp", DataProviderLogger.currentTimestamp());
					
					QueuedEvent errorEvent = new QueuedEvent(
						Operation3.defaultUser, info, null, null, null);

					synchronized(queue)
					{
						// IF the failed event is not the error event itself and
						// an error event name is set, queue the error information
						// of this exception for that event.
						queue.add(errorEvent);
						ThreadUtil.notifyWaiters(queue);
					}
				}
			}
		}
	}
}
