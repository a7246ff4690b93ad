package GardeZa;

import java.util.Hashtable;

/**
 * A named lock shared by all instances that use the same name: replications of one cache table
 * take it in turn.
 */
class TableLock
{
    // The object used to synchronize the access to the lock table.
    private static final Object lockMonitor = new Object();

    // The global lock table, one entry per name; an entry is available when nobody holds it.
    private static final Hashtable<String, boolean[]> lockTable = new Hashtable<String, boolean[]>();

    private final String name;
    private boolean held = false;

    TableLock(String name)
    {
        this.name = name;
    }

    /**
     * Takes the lock, waiting at most waitTime milliseconds for another holder to release it.
     *
     * @throws DataException if the lock is still taken when the time is up.
     */
    public void setWaitTime(int waitTime) throws DataException
    {
        acquire(waitTime);
    }

    public void acquire(int timeout) throws DataException
    {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (lockMonitor)
        {
            boolean[] available = lockTable.get(name);
            if (available == null)
            {
                available = new boolean[] { true };
                lockTable.put(name, available);
            }
            while (!available[0])
            {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    throw new DataException("The lock [" + name + "] is held by another replication.");
                try
                {
                    lockMonitor.wait(left);
                }
                catch (InterruptedException e)
                {
                    throw new DataException("The wait for the lock [" + name + "] was interrupted.");
                }
            }
            available[0] = false;
            held = true;
        }
    }

    /**
     * Releases the lock, if this instance holds it, and wakes the waiting threads.
     */
    public void release()
    {
        synchronized (lockMonitor)
        {
            if (held)
            {
                lockTable.get(name)[0] = true;
                held = false;
                lockMonitor.notifyAll();
            }
        }
    }
}
