/*
 * Timer task that asks its connection to expire idle sessions each time the timer runs it.
 */
package GardeZa;

import java.util.TimerTask;

class FlushTask extends TimerTask 
{
	private AbstractConnection target;

	public FlushTask(AbstractConnection owner) 
	{
		this.target = owner;
	}

	@Override
	public void run() {
		this.target.expireIdleSessions();
	}
}
