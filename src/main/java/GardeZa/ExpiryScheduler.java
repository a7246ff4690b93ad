/*
 * Periodically removes expired entries from a QueryCache, using a daemon Timer that start creates
 * and stop cancels.
 */
package GardeZa;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Description: A cache scheduler that cleans up expired cache entries at periodic intervals.<br>
 */

class ExpiryScheduler
{

	private   QueryCache	store = null;
	private   Timer 		timer = null;
	private   final static int INTERVAL_MS = 15000; // 15 seconds

	
	public ExpiryScheduler(QueryCache store)
	{
		this.store = store;
	}

	public void start() 
	{
		// Repeated start calls keep the one running timer.
		if (timer != null) { return; }
		// A daemon thread does not keep the JVM alive; the first sweep runs at once, then every
		// INTERVAL_MS.
		timer = new Timer( true );
		timer.schedule
		( 
			new TimerTask() 
			{
				public void run() { sweepExpired(); } 
			}, 
			0, INTERVAL_MS 
		);
	}

	private void sweepExpired()
	{
		String[] tables = store.getCachedNames();
		for ( String name : tables )
		{
			ExpiryTimer i = store.getEntry(name);
			if ( i.isExpired() ) { store.dropTable( name ); }
		}
	}

	public void stop() 
	{
		if (timer != null) { timer.cancel(); }
		// Clearing timer lets a later start create a fresh one.
		timer = null;
	}

}
