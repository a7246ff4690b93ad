/*
 * Runs a daemon Timer that checks every key of the QueryCache at once and then every 15 seconds,
 * dropping each expired entry. start does nothing while a timer exists, and stop clears it so
 * start can run again.
 */
package LanneTro;

import java.util.Timer;
import java.util.TimerTask;

class CacheSweeper
{
	private static final int CHECK_INTERVAL_MS = 15 * 1000;
	
	private Timer timer = null;
	private QueryCache source = null;
	
	public CacheSweeper(QueryCache source)
	{
		this.source = source;
	}
	
	public void start()
	{
		if (this.timer != null)
			return;
		
		this.timer = new Timer(true);
		this.timer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				checkAll();
			}
		}, 0, CHECK_INTERVAL_MS);
	}
	
	private void checkAll()
	{
		for (String key : this.source.getKeys())
		{
			if (this.source.getEntry(key).isExpired())
				this.source.dropTable(key);
		}
	}
	
	public void stop()
	{
		if (this.timer != null)
			this.timer.cancel();
		this.timer = null;
	}
}
