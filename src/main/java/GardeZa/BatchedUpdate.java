/*
 * Collects id and query pairs under a shared lock and replays them in insertion order through the
 * connection's handleRedirect on flush. queue sets state to 1 and appends to two index-aligned
 * vectors. flush resets state to 0, replays and clears the pairs only if state was 1, and calls
 * NetUtils.notifyAll on the lock in every case.
 */
package GardeZa;

import java.util.Vector;

class BatchedUpdate 
{
	private OAuth connection = null;
	private Object lock = null;
	private int state = 0;
	private Vector keys = new Vector();
	private Vector values = new Vector();

	BatchedUpdate( OAuth connection, Object lock )
	{
		this.connection = connection;
		this.lock = lock;
	}

	void flush()
	{
		synchronized ( this.lock )
		{
			int currentState = this.state;
			this.state = 0;

			switch ( currentState )
			{
			case 1:
				for ( int i = 0; i < this.values.size(); i++ )
				{
					this.connection.handleRedirect( this.keys.get( i ).toString(),
							this.values.get( i ).toString() );
				}
				this.values.clear();
				this.keys.clear();
				
				break;
			}
			NetUtils.notifyAll( this.lock );
		}
	}

	boolean isClean()
	{
		return this.state == 0;
	}
	
	/**
	 * Synchronized on the lock, like flush.
	 */
	void queue( String id, String queries )
	{
		synchronized ( this.lock )
		{
			this.state = 1;
			this.keys.add( id );
			this.values.add( queries );
		}
	}
}
