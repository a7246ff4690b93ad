package LanneTro;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Root of the socket components: the lock their threads synchronize on, the event thread events
 * are fired on, the error a waiting call throws, the timeout and idle timers, and the settings
 * read and set through config.
 */
public class ComponentBase extends SecurityConfig
{
    /** The sync object the component's threads synchronize on; waiters are woken through it. */
    protected final Object lock;

    /** The thread events are held for and fired on; null fires them on the thread raising them. */
    protected Thread eventThread = null;
    private Vector threadStack = new Vector();
    private boolean useMasterThread = true;
    /** When set, timed calls take the calling thread as event thread. */
    protected boolean synchronousConnect = false;

    /** The timeout in timeoutMultiplier units (seconds by default); 0 waits without limit. */
    protected int timeout = 0;
    /** Start of the running timed wait, or 0 when none runs. */
    protected long lastTouched = 0L;
    protected boolean absoluteTimeout = false;
    protected int timeoutMultiplier = 1000;

    /** The idle timeout in timeoutMultiplier units, counted from lastActivity. */
    protected int idleTimeout = 0;
    protected long lastActivity = 0L;

    protected boolean disposed = false;
    protected boolean externalSslProvider = true;
    /** Whether the component's worker threads run as daemons (UseDaemonThreads). */
    protected boolean daemonThreads = true;

    private String recordFile = "";
    private FileOutputStream recordStream = null;

    public ComponentBase(Object owner)
    {
        super(owner);
        this.lock = syncObject;
    }

    public void setDebugTarget(Object owner) { setSyncObject(owner); }

    public void setFireFromMasterThread(boolean value)
    {
        useMasterThread = value;
    }

    public boolean getFireFromMasterThread()
    {
        return useMasterThread;
    }

    /**
     * When set, timed calls take the calling thread as event thread, so the events of the
     * socket's threads are held and fired on it.
     */
    public void setSynchronousConnect(boolean value)
    {
        synchronousConnect = value;
    }

    /**
     * The previous thread is pushed on the stack, so dispatchEvents can restore it.
     */
    void attachCurrentThread()
    {
        if (useMasterThread && eventThread != ThreadUtils.currentThread())
        {
            threadStack.addElement(eventThread);
            eventThread = ThreadUtils.currentThread();
        }
    }

    /**
     * Gives the event thread back to the one taken before the running timed call.
     */
    void dispatchEvents()
    {
        if (threadStack.size() > 0)
        {
            eventThread = (Thread) threadStack.elementAt(threadStack.size() - 1);
            threadStack.removeElementAt(threadStack.size() - 1);
        }
        else
        {
            eventThread = null;
        }
    }

    /**
     * Internal when the platform security API is off (or TLS 1.3 forced it off) or the provider
     * was named "Internal".
     */
    public boolean isInternalSecurityApi()
    {
        return usesPlatformSecurity() || !externalSslProvider;
    }

    public boolean isNativeSsl() { return isInternalSecurityApi(); }

    public void setForceInternalSsl(boolean value) { setForceSecurityApi(value); }

    /**
     * Passing null clears the error; only the first one is kept until it is cleared. Any other
     * exception is wrapped in ComponentException with its code and message.
     */
    @Override
    public void setPendingError(Exception value)
    {
        synchronized (lock)
        {
            if (value == null)
            {
                lastError = null;
            }
            else if (lastError == null)
            {
                if (value instanceof ComponentException)
                {
                    lastError = (ComponentException) value;
                }
                else
                {
                    ServiceException ex = (value instanceof ServiceException) ? (ServiceException) value : new ServiceException(value);
                    lastError = new ComponentException(value, ex.getCode(), ex.getMessage());
                }
            }
        }
    }

    public void setLastError(Exception value) { setPendingError(value); }

    public void setError(Exception value) { setPendingError(value); }

    /** The error the next wait throws, or null. */
    public ComponentException getPendingError()
    {
        return (ComponentException) lastError;
    }

    /**
     * Keeps the interruption as the error of the waiting call, which is woken to throw it.
     */
    void wakeUp()
    {
        synchronized (lock)
        {
            setPendingError(new ComponentException(301, "Interrupted."));
            ThreadUtils.notifyAllOn(lock);
        }
    }

    /**
     * Wakes any call waiting on the component, which then throws 301.
     */
    public void interrupt() throws ComponentException
    {
        wakeUp();
    }

    /**
     * Errors reported through reportError reach the component's error event.
     */
    @Override
    public void onError(int code, String text)
    {
        fireError(code, text);
    }

    /**
     * The error event, under the name the firewall client overrides.
     */
    public void fireError(int code, String text)
    {
        fireFirewallError(code, text);
    }

    /**
     * A component without listeners has nothing to fire.
     */
    public void fireFirewallError(int code, String text)
    {
    }

    public int getTimeout()
    {
        return timeout;
    }

    /**
     * Sets the timeout.
     */
    public void setLevel(int value)
    {
        synchronized (lock)
        {
            timeout = value;
            // Waiters are woken so they recompute their deadline with the new value.
            ThreadUtils.notifyAllOn(lock);
        }
    }

    /**
     * Starts a timed wait: the event thread is taken when connecting synchronously, the timers
     * restart and a stale error is dropped.
     */
    void resetTimer()
    {
        synchronized (lock)
        {
            if (synchronousConnect) attachCurrentThread();
            stopTimer();
            lastTouched = (timeout == 0) ? 0L : System.currentTimeMillis();
            lastError = null;
        }
    }

    /**
     * Restarts the idle timer: the idle timeout counts from now, or not at all when it is 0.
     */
    void stopTimer()
    {
        lastActivity = (idleTimeout == 0) ? 0L : System.currentTimeMillis();
    }

    /**
     * Data went through: the idle timer restarts and, without absolute timeout, so does the
     * running timed wait. The count itself is not kept.
     */
    void countBytes(int count)
    {
        stopTimer();
        if (!absoluteTimeout && lastTouched != 0L) lastTouched = System.currentTimeMillis();
    }

    /**
     * Waits at most 20 ms at a time, so errors raised meanwhile are thrown soon. A negative delay
     * or a timed wait past its deadline throws 201; delay 0 only checks for an error.
     */
    void doEvents(int delay) throws ComponentException
    {
        synchronized (lock)
        {
            if (delay < 0 || (lastTouched != 0L && lastTouched + (long) timeout * timeoutMultiplier <= System.currentTimeMillis()))
                throw new ComponentException(201, "Timeout.");
            throwPendingErrors();
            if (delay > 0) ThreadUtils.waitFor(lock, (delay > 20) ? 20 : delay);
            throwPendingErrors();
        }
    }

    public void doEvents() throws ComponentException
    {
        doEvents(50);
    }

    public void pumpEvents() throws ComponentException { doEvents(); }

    /**
     * Like its counterpart, outside a GUI event queue nothing is queued for the event thread.
     */
    void afterEvents()
    {
    }

    /**
     * On connecting the record file (RecordToFile) is opened in append mode, so existing recordings
     * in the file are kept.
     */
    void onConnectedInternal()
    {
        onDisconnectedInternal();
        if (recordFile.length() > 0)
        {
            try
            {
                recordStream = new FileOutputStream(recordFile, true);
            }
            catch (IOException e)
            {
                throw new ComponentException(303, "Error opening file to record.");
            }
        }
    }

    void onDisconnectedInternal()
    {
        if (recordStream != null)
        {
            try
            {
                recordStream.close();
            }
            catch (IOException x)
            {
            }
            finally
            {
                recordStream = null;
            }
        }
    }

    public void shutdown(boolean immediate)
    {
        onDisconnectedInternal();
        disposed = true;
    }

    void shutdown() { shutdown(false); }

    void writeRecord(byte[] data)
    {
        if (recordStream != null)
        {
            try
            {
                recordStream.write(data);
            }
            catch (IOException e)
            {
                throw new ComponentException(304, "Error writing recorded data to file.");
            }
        }
    }

    /**
     * Settings reach the handleConfig chain of the subclasses.
     */
    @Override
    protected String processProperty(ConfigOption option) throws ServiceException
    {
        return handleConfig(option);
    }

    /**
     * A bare option returns the current value as text; an option with a value sets it and returns
     * an empty string. Other names go on to the security settings.
     */
    protected String handleConfig(ConfigOption option) throws ServiceException
    {
        if (option.matchesName("AbsoluteTimeout"))
        {
            if (option.isValueless()) return "" + absoluteTimeout;
            absoluteTimeout = option.getBoolean();
        }
        else if (option.matchesName("UseMasterThread"))
        {
            if (option.isValueless()) return "" + getFireFromMasterThread();
            setFireFromMasterThread(option.getBoolean());
        }
        else if (option.matchesName("SynchronizeEvents"))
        {
            if (option.isValueless()) return "" + synchronousConnect;
            setSynchronousConnect(option.getBoolean());
        }
        else if (option.matchesName("TimeoutInMilliseconds"))
        {
            // True counts timeouts in milliseconds; otherwise they count in seconds.
            if (option.isValueless()) return "" + (timeoutMultiplier == 1);
            timeoutMultiplier = option.getBoolean() ? 1 : 1000;
        }
        else if (option.matchesName("UseDaemonThreads"))
        {
            if (option.isValueless()) return "" + daemonThreads;
            daemonThreads = option.getBoolean();
        }
        else if (option.matchesName("RecordToFile"))
        {
            if (option.isValueless()) return recordFile;
            recordFile = option.getValue();
        }
        else
        {
            return super.processProperty(option);
        }
        return "";
    }
}
