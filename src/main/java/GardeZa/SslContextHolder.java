package GardeZa;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/**
 * TLS over a connected socket through a JSSE provider: the subclass builds the context and wraps
 * the plain socket, this class selects the cipher suites and protocols and runs the handshake.
 * Events go to the callbacks, which the creator overrides.
 */
abstract class SslContextHolder
{
    static final String[] protocolNames = {"TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3", "SSLv2Hello", ""};
    static final int[] protocolMasks = {192, 768, 3072, 48, 12, 3};

    protected String protocol = "TLS";
    protected String sslProvider = "";
    protected boolean preferPfsCipherSuites = false;
    protected boolean preferEnabledCipherSuites = true;
    protected String keyManagerAlgorithm = "SunX509";
    protected String trustManagerAlgorithm = keyManagerAlgorithm;
    protected String trustManagerProvider = "";
    protected int cipherStrength = 0;
    protected int enabledProtocols = 4032;
    protected String[] cipherSuites = { "*" };

    protected final Object certificateLock = new Object();
    protected CertificateWrapper certificate = null;
    protected X509Certificate trustedCertificate = null;
    protected CertificateWrapper serverCertificate = null;

    protected ComponentBase owner;
    protected Object lock;
    Socket plainSocket = null;
    SSLSocket sslSocket = null;
    private ApiException error = null;

    SslContextHolder(ComponentBase owner, Object lock)
    {
        this.owner = owner;
        this.lock = lock;
    }

    public abstract void onServerAuthentication(byte[] data, String subject, String issuer, String status, boolean[] accept);

    public abstract void onClientAuthentication(byte[] data, String subject, String issuer, String status, boolean[] accept);

    public abstract void onMessage(String message);

    public abstract void onError(ApiException error, Object plainSocket, Object sslSocket);

    protected abstract void initKeyManagers();

    protected abstract void initTrustManagers() throws ApiException;

    protected abstract void clearContext();

    protected abstract Object getContext();

    protected abstract void setContext(Object context);

    protected abstract void wrapSocket(Socket socket, String host, Object context, boolean autoClose) throws ApiException;

    void fireServerCertificate(byte[] data, String subject, String issuer, String status, boolean[] accept)
    {
        onServerAuthentication(data, subject, issuer, status, accept);
    }

    void fireClientCertificate(byte[] data, String subject, String issuer, String status, boolean[] accept)
    {
        onClientAuthentication(data, subject, issuer, status, accept);
    }

    void log(String message) { onMessage(message); }

    /**
     * Only the first error is kept until the handshake starts again.
     */
    void reportError(ApiException e)
    {
        if (error == null) error = e;
    }

    ApiException getError()
    {
        return error;
    }

    /**
     * Throws the error recorded while the socket was wrapped.
     */
    void onSocketCreated() throws ApiException
    {
        if (error != null) throw error;
    }

    /**
     * The certificate in base64 for the authentication events, or "" when it cannot be encoded.
     */
    protected String encodeCertificate(X509Certificate cert)
    {
        try
        {
            return ByteUtils.toBase64(cert.getEncoded());
        }
        catch (Exception e)
        {
            return "";
        }
    }

    boolean isSecured(Socket socket)
    {
        return socket instanceof SSLSocket;
    }

    Object getSessionContext() { return getContext(); }

    void setSessionContext(Object context) { setContext(context); }

    Object getSession()
    {
        return (sslSocket == null) ? null : sslSocket.getSession();
    }

    CertificateWrapper getServerCertificate()
    {
        return serverCertificate;
    }

    /**
     * A changed local certificate needs new key managers and a new context.
     */
    void setLocalCertificate(CertificateWrapper value)
    {
        synchronized (certificateLock)
        {
            if (value != certificate)
            {
                certificate = value;
                initKeyManagers();
                clearContext();
            }
        }
    }

    void setTrustedCertificate(CertificateWrapper value)
    {
        trustedCertificate = (value == null) ? null : value.getX509Certificate();
    }

    /**
     * "*" maps to "TLS"; a changed protocol needs a new context.
     */
    void setProtocol(String value)
    {
        String s = protocol;
        protocol = ByteUtils.normalize(value);
        if (protocol.equals("*")) protocol = "TLS";
        if (!protocol.equals(s)) clearContext();
    }

    String getProtocol()
    {
        return protocol;
    }

    void setProviderName(String value)
    {
        String s = sslProvider;
        sslProvider = ByteUtils.normalize(value);
        if (!sslProvider.equals(s)) clearContext();
    }

    String getProviderName()
    {
        return sslProvider;
    }

    void setPreferPfsCipherSuites(boolean value) { preferPfsCipherSuites = value; }

    boolean isPreferPfsCipherSuites() { return preferPfsCipherSuites; }

    void setPreferEnabledCipherSuites(boolean value) { preferEnabledCipherSuites = value; }

    boolean isPreferEnabledCipherSuites() { return preferEnabledCipherSuites; }

    void setCipherStrength(int value) { cipherStrength = value; }

    int getCipherStrength() { return cipherStrength; }

    void setEnabledProtocols(int value) { enabledProtocols = value; }

    int getEnabledProtocols() { return enabledProtocols; }

    /**
     * Splits on ";" and trims each entry.
     */
    void setEnabledCipherSuites(String value)
    {
        Vector v = new Vector();
        for (StringTokenizer st = new StringTokenizer(ByteUtils.normalize(value), ";"); st.hasMoreTokens();)
        {
            v.addElement(st.nextToken().trim());
        }
        cipherSuites = (String[]) v.toArray(new String[v.size()]);
    }

    String getEnabledCipherSuites()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cipherSuites.length; i++)
        {
            sb.append(cipherSuites[i]);
            if (i < cipherSuites.length - 1) sb.append("; ");
        }
        return sb.toString();
    }

    /**
     * The key strength of a suite from its name: the last number in it, or the known strength of
     * the cipher named after "_WITH_"; 0 when there is no "_WITH_".
     */
    private static int strengthOf(String suite)
    {
        String upper = suite.toUpperCase();
        int pos = upper.indexOf("_WITH_");
        if (pos == -1) return 0;
        String rest = upper.substring(pos + 6);
        int result = 0;
        if (rest.startsWith("FORTEZZA_CBC")) result = 96;
        else if (rest.startsWith("IDEA_CBC")) result = 128;
        else if (rest.startsWith("DES40_CBC")) result = 40;
        else if (rest.startsWith("DES_CBC")) result = 56;
        else if (rest.startsWith("3DES_EDE_CBC")) result = 168;
        for (StringTokenizer st = new StringTokenizer(rest, "_"); st.hasMoreTokens();)
        {
            try
            {
                result = Integer.parseInt(st.nextToken());
            }
            catch (Exception e)
            {
            }
        }
        return result;
    }

    /**
     * A leading "*" expands to the socket's enabled or supported list; a nonzero strength then
     * drops weaker suites, and PFS suites can be moved to the front.
     */
    private void applyCipherSuites(boolean clientMode)
    {
        String[] selected = cipherSuites;
        if (selected.length > 0 && selected[0].equals("*"))
        {
            selected = preferEnabledCipherSuites ? sslSocket.getEnabledCipherSuites() : sslSocket.getSupportedCipherSuites();
        }
        if (cipherStrength != 0)
        {
            Vector v = new Vector();
            for (int i = 0; i < selected.length; i++)
            {
                if (strengthOf(selected[i]) >= cipherStrength) v.addElement(selected[i]);
            }
            selected = (String[]) v.toArray(new String[v.size()]);
        }
        if (preferPfsCipherSuites)
        {
            // A stable partition: the DHE suites move to the front in their own order.
            int front = 0;
            for (int i = 0; i < selected.length; i++)
            {
                if (selected[i].indexOf("_DHE_") >= 0)
                {
                    String temp = selected[front];
                    selected[front] = selected[i];
                    selected[i] = temp;
                    front++;
                }
            }
        }
        log("Enabling requested cipher suites [" + getJoined(selected) + "]");
        sslSocket.setEnabledCipherSuites(selected);
        Vector names = new Vector();
        String[] supported = sslSocket.getSupportedProtocols();
        for (int i = 0; i < protocolNames.length; i++)
        {
            if ((enabledProtocols & protocolMasks[i]) != 0 && java.util.Arrays.asList(supported).contains(protocolNames[i]))
                names.addElement(protocolNames[i]);
        }
        if (names.size() > 0) sslSocket.setEnabledProtocols((String[]) names.toArray(new String[names.size()]));
        sslSocket.setUseClientMode(clientMode);
    }

    private static String getJoined(String[] values)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++)
        {
            sb.append(values[i]);
            if (i < values.length - 1) sb.append("; ");
        }
        return sb.toString();
    }

    /**
     * Wraps the socket and starts the handshake on its own thread; the result goes to onError.
     * With wait set the call pumps the owner's events until the handshake ends.
     */
    Socket startHandshake(Socket socket, String host, boolean clientMode, boolean wait, boolean needClientAuth,
                          Object context, boolean autoClose) throws ApiException
    {
        error = null;
        plainSocket = socket;
        wrapSocket(socket, host, context, autoClose);
        applyCipherSuites(clientMode);
        if (error != null) return sslSocket;
        if (!clientMode) sslSocket.setNeedClientAuth(needClientAuth);
        final boolean[] done = new boolean[1];
        log("Starting handshake sequence.");
        Thread handshake = new Thread()
        {
            @Override
            public void run()
            {
                ApiException result = null;
                try
                {
                    sslSocket.startHandshake();
                }
                catch (IOException e)
                {
                    result = new ApiException(13003, "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".");
                }
                synchronized (lock)
                {
                    if (result == null)
                    {
                        log("Ending handshake sequence. Negotiated SSL parameters: " + sslSocket.getSession().getCipherSuite());
                    }
                    else
                    {
                        log("Handshake failed. " + result.getMessage());
                        reportError(result);
                    }
                    done[0] = true;
                    onError(result, plainSocket, sslSocket);
                    ThreadUtil.signal(lock);
                }
            }
        };
        handshake.setDaemon(true);
        handshake.start();
        if (wait)
        {
            while (!done[0])
            {
                owner.doEvents();
            }
            if (error != null) throw error;
        }
        return sslSocket;
    }
}
