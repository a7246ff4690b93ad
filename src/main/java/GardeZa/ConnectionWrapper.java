/*
 * Adapts an HttpClient for callers that should not handle its checked CryptoException2. Each call
 * that can throw it rethrows it as a DriverRuntimeException, while plain getters forward directly.
 * The wrapper passes itself to the client as both constructor arguments, so the client's errors
 * and events come back through onError and onEvent. Those forward to an optional LogSink3 and are
 * dropped while no sink is set. Construction fixes keep-alive off and 60 retries, which setters
 * may change afterwards.
 */
package GardeZa;

public class ConnectionWrapper implements ConnectionListener {
    private HttpClient client = null;
    /**
     * Receives forwarded callbacks; null is allowed and silences them.
     */
    private LogSink3 listener = null;

    /**
     * Starts with no sink, so callbacks are discarded until setListener supplies one.
     */
    public ConnectionWrapper () {
        this(null);
    }

    public ConnectionWrapper (LogSink3 logListener) {
        listener = logListener;
        try {
            // Both arguments are this wrapper, so the client reports to onError and onEvent here.
            // A failure aborts construction with DriverRuntimeException, and no instance is
            // returned.
            client = new HttpClient(this, this);
            // Keep-alive and retry defaults are applied while this flag is raised.
            client.initializing = true;
            client.setKeepAlive(false);
            client.setRetries(60);
        }
        catch (CryptoException2 ex) {
            throw new DriverRuntimeException(ex);
        }
        // Reset outside the try; it is reached only when construction succeeded.
        client.initializing = false;
    }

    /**
     * Replaces the sink for later callbacks; null stops forwarding.
     */
    public void setListener (LogSink3 logListener) {
        listener = logListener;
    }

    public int getMode () {
        return client.getMode();
    }

    /**
     * Checked CryptoException2 from the client is wrapped in the unchecked DriverRuntimeException;
     * the other setters and actions below follow the same pattern.
     */
    public void setMode (int mode) {
        try {
            client.setMode(mode);
        }
        catch (CryptoException2 ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public String getUrl () {
        return client.getUrl();
    }

    public void setUrl (String url) {
        try {
            client.setUrl(url);
        }
        catch (CryptoException2 ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public boolean isEnabled () {
        return client.isEnabled();
    }

    public String getBody () {
        return client.getBody();
    }

    public void setBody (String data) {
        try {
            client.setBody(data);
        }
        catch (CryptoException2 ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public String getAgent () {
        return client.getAgent();
    }

    public int getStatusCode () {
        return client.getStatusCode();
    }

    public String getStatusLine () {
        return client.getStatusLine();
    }

    public int getRetries () {
        return client.getRetries();
    }

    public void setTimeout (int value) {
        try {
            client.setTimeout(value);
        }
        catch (CryptoException2 ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public String getField (String name) {
        try {
            return client.getField(name);
        }
        catch (CryptoException2 ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void setRetries (int value) {
        try {
            client.setRetries(value);
        }
        catch (CryptoException2 ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void start () {
        try {
            client.start();
        }
        catch (CryptoException2 ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void fetch () {
        try {
            client.fetch();
        }
        catch (CryptoException2 ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void connect () {
        try {
            client.connect();
        }
        catch (CryptoException2 ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void setReferer (String value) {
        try {
            client.setReferer(value);
        }
        catch (CryptoException2 ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * Skips the call when no client exists; a client failure on close is rethrown unchecked like
     * the other calls.
     */
    public void close () {
        try {
            if (client != null)
                client.close();
        }
        catch (CryptoException2 ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * Client error callback, passed to the sink's notify unchanged, or dropped when no sink is
     * set.
     */
    public void onError (int code, String message) {
        if (listener != null)
            listener.notify(code, message);
    }

    public void onEvent (int type, String identifier, String data, int port, int counter, int counterMax, String processId, boolean counted) {
        if (listener != null) {
            listener.notifyDetailed(type, identifier, data, port, counter, counterMax, processId, counted);
        }
    }
}
