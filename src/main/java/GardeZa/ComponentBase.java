package GardeZa;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Root of the socket components: the lock their threads synchronize on, the master thread events
 * are fired on, the error a waiting call throws, the timeout and idle timers, and recording of a
 * session to a file.
 */
public class ComponentBase extends SecurityConfig
{
    /**
     * True when javax.net.ssl cannot be loaded, so only the internal TLS engine can be used.
     */
    protected static boolean sslUnavailable = false;

    static
    {
        try
        {
            sslUnavailable = Class.forName("javax.net.ssl.SSLSocket") == null;
        }
        catch (Throwable e)
        {
            sslUnavailable = true;
        }
    }

    /** The Android release on Dalvik, such as "4.4.2"; "" elsewhere. */
    public static String androidRelease = "";
    /** The leading number of the Android release, such as "4.4"; "" elsewhere. */
    public static String androidVersion = "";

    // On Dalvik the release is read from the Android build class by reflection; a failure leaves
    // both empty.
    static
    {
        if ("Dalvik".equals(System.getProperty("java.vm.name")))
        {
            try
            {
                Class cls = Class.forName("android.os.Build$VERSION");
                androidRelease = (String) cls.getField("RELEASE").get(null);
                String test = androidRelease.trim();
                int dot = test.indexOf(".");
                // Keeps the leading digits and the first dot only, so "8.1.0-rc" gives "8.1".
                for (int n = 0; n < test.length(); n++)
                {
                    if (n != dot && !Character.isDigit(test.charAt(n)))
                    {
                        test = test.substring(0, n);
                        break;
                    }
                }
                androidVersion = test;
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * Whether the operating system name contains the given name, ignoring case.
     */
    public static boolean isOs(String name)
    {
        return System.getProperty("os.name", "").toLowerCase().indexOf(name.toLowerCase()) >= 0;
    }

    /** The sync object the component's threads synchronize on; waiters are woken through it. */
    protected final Object lock;

    private boolean guiAvailable = false;

    protected Thread masterThread = null;
    private Vector threadStack = new Vector();
    private boolean useMasterThread = true;
    protected boolean synchronizeEvents = false;

    /** The error the next wait throws; only the first one is kept until it is cleared. */
    protected ApiException lastError = null;

    /** The timeout in timeoutScale units (seconds by default); 0 waits without limit. */
    protected int retryCount = 0;
    /** Start of the running timed wait, or 0 when none runs. */
    protected long waitStart = 0L;
    protected boolean absoluteTimeout = false;
    protected int timeoutScale = 1000;

    /** The idle timeout in timeoutScale units, counted from lastSync. */
    protected int suspendCount = 0;
    protected long lastSync = 0L;

    protected boolean disposed = false;
    protected boolean externalSslProvider = true;
    protected byte[] lineEnd = crlfBytes;

    private String recordFile = "";
    private FileOutputStream recordStream = null;

    public ComponentBase(Object owner)
    {
        super(owner);
        this.lock = syncObject;
    }

    public void setOwner(Object owner) { setSyncObject(owner); }

    public void setUseMasterThread(boolean value)
    {
        useMasterThread = value;
    }

    public boolean getUseMasterThread()
    {
        return useMasterThread;
    }

    /**
     * When set, timed calls take the calling thread as master thread, so the events of the
     * socket's threads are held and fired on it.
     */
    public void setSynchronizeEvents(boolean value)
    {
        synchronizeEvents = value;
    }

    /**
     * The previous thread is pushed on the stack, so popThread can restore it.
     */
    void attachCurrentThread()
    {
        if (useMasterThread && masterThread != ThreadUtil.currentThread())
        {
            threadStack.addElement(masterThread);
            masterThread = ThreadUtil.currentThread();
        }
    }

    void popThread()
    {
        if (threadStack.size() > 0)
        {
            masterThread = (Thread) threadStack.elementAt(threadStack.size() - 1);
            threadStack.removeElementAt(threadStack.size() - 1);
        }
        else
        {
            masterThread = null;
        }
    }

    /**
     * Internal when the platform security API is off (or TLS 1.3 forced it off) or the provider
     * was named "Internal".
     */
    public boolean isInternalSsl()
    {
        return usesSecurityApi() || !externalSslProvider;
    }

    public void setUseTls13(boolean value) { setForceSecurityApi(value); }

    /**
     * Passing null clears the error; any other exception is wrapped in ApiException.
     */
    public void setLastError(Exception value)
    {
        synchronized (lock)
        {
            if (value == null)
            {
                lastError = null;
            }
            else if (lastError == null)
            {
                lastError = (value instanceof ApiException) ? (ApiException) value : new ApiException(value);
            }
        }
    }

    /**
     * An error raised on another thread is kept for the waiting call, which is woken to throw it.
     */
    void raiseError(ApiException error)
    {
        synchronized (lock)
        {
            setLastError(error);
            ThreadUtil.signal(lock);
        }
    }

    /**
     * Fires the error event without keeping the error for a waiting call.
     */
    void reportError(ApiException error) { writeCode(error.getCode(), error.getMessage()); }

    void raiseInterrupt()
    {
        raiseError(new ApiException(301, "Interrupted."));
    }

    /**
     * The finally block clears the error even as the throw leaves the method.
     */
    void throwLastError() throws ApiException
    {
        synchronized (lock)
        {
            if (lastError != null)
            {
                try
                {
                    throw lastError;
                }
                finally
                {
                    lastError = null;
                }
            }
        }
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public void setRetryCount(int count)
    {
        synchronized (lock)
        {
            retryCount = count;
            // Waiters are woken so they recompute their deadline with the new value.
            ThreadUtil.signal(lock);
        }
    }

    /**
     * Starts a timed wait: the master thread is taken when events are synchronized, the timers
     * restart and a stale error is dropped.
     */
    void resetTimers()
    {
        synchronized (lock)
        {
            if (synchronizeEvents) attachCurrentThread();
            markSync();
            waitStart = (retryCount == 0) ? 0L : System.currentTimeMillis();
            lastError = null;
        }
    }

    void markSync()
    {
        lastSync = (suspendCount == 0) ? 0L : System.currentTimeMillis();
    }

    /**
     * Waits at most 20 ms at a time, so errors raised meanwhile are thrown soon. A negative timeout
     * or a timed wait past its deadline throws 201; timeout 0 only checks for an error.
     */
    void sleep(int timeout) throws ApiException
    {
        synchronized (lock)
        {
            if (timeout < 0 || (waitStart != 0L && waitStart + (long) retryCount * timeoutScale <= System.currentTimeMillis()))
                throw new ApiException(201, "Timeout.");
            throwLastError();
            if (timeout > 0) ThreadUtil.waitOn(lock, (timeout > 20) ? 20 : timeout);
            throwLastError();
        }
    }

    public void doEvents() throws ApiException
    {
        sleep(50);
    }

    /** Set where a GUI event queue is present; read back as the GuiAvailable setting. */
    public void setGuiAvailable(boolean value)
    {
        synchronized (lock)
        {
            guiAvailable = value;
        }
    }

    public boolean isGuiAvailable()
    {
        return guiAvailable;
    }

    /**
     * Like its counterpart, outside a GUI event queue nothing is queued for the master thread.
     */
    void processPendingEvents()
    {
    }

    void openRecord()
    {
        closeRecord();
        if (recordFile.length() > 0)
        {
            try
            {
                // Opens in append mode, so existing recordings in the file are kept.
                recordStream = new FileOutputStream(recordFile, true);
            }
            catch (IOException e)
            {
                throw new ApiException(303, "Error opening file to record.");
            }
        }
    }

    void closeRecord()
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
                throw new ApiException(304, "Error writing recorded data to file.");
            }
        }
    }

    /**
     * Wakes any call waiting on the component, which then throws 301.
     */
    public void close() throws ApiException
    {
        raiseInterrupt();
    }

    public void close(boolean immediate)
    {
        dispose(immediate);
    }

    /**
     * Releases the component; one that holds readers or parsers of its own releases them in its
     * override, then calls this.
     */
    public void dispose(boolean force)
    {
        closeRecord();
        disposed = true;
    }

    public void writeCode(int code, String text) { reportCode(code, text); }

    public void finish() throws ApiException { lock(); }

    /** Reads ("name") or sets ("name=value") one configuration setting. */
    public String config(String setting) throws ApiException { return getOrSetProperty(new ConfigEntry(setting)); }

    /**
     * A bare option returns the current value as text; an option with a value sets it and returns
     * an empty string. Other names go on to the security settings.
     */
    protected String getOrSetProperty(ConfigEntry option) throws ApiException
    {
        if (option.matchesKey("AbsoluteTimeout"))
        {
            if (option.isBare()) return "" + absoluteTimeout;
            absoluteTimeout = option.getBoolean();
        }
        else if (option.matchesKey("UseMasterThread"))
        {
            if (option.isBare()) return "" + getUseMasterThread();
            setUseMasterThread(option.getBoolean());
        }
        else if (option.matchesKey("SynchronizeEvents"))
        {
            if (option.isBare()) return "" + synchronizeEvents;
            setSynchronizeEvents(option.getBoolean());
        }
        else if (option.matchesKey("TimeoutInMilliseconds"))
        {
            // True counts timeouts in milliseconds; otherwise they count in seconds.
            if (option.isBare()) return "" + (timeoutScale == 1);
            timeoutScale = option.getBoolean() ? 1 : 1000;
        }
        else if (option.matchesKey("RecordToFile"))
        {
            if (option.isBare()) return recordFile;
            recordFile = option.getValue();
        }
        else
        {
            return handleConfigProperty(new KeyValueOption(option.isBare() ? option.getKey() : option.getKey() + "=" + option.getValue()));
        }
        return "";
    }

    /** The leading number of the Android release as a number, such as 4.4; 0 elsewhere. */
    public static double androidVersionNumber = (androidVersion.length() == 0) ? 0.0 : Double.parseDouble(androidVersion);

    /**
     * Waits for the time left of the running timed wait, which then throws 201 once it is past;
     * with no timed wait running it waits 100 ms.
     */
    void waitForTimeout() throws ApiException
    {
        sleep(waitStart == 0L ? 100 : (int) (waitStart + (long) retryCount * timeoutScale - System.currentTimeMillis()));
    }
}
