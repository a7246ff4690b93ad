package LanneTro;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS over a connected socket through a JSSE provider, for a socket component that does not run
 * the internal engine: builds the context, wraps the plain socket, selects the cipher suites and
 * protocols and runs the handshake on its own thread. Certificates and results go to the owner.
 */
class SslProviderAdapter
{
    static final String[] protocolNames = { "TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3", "SSLv2Hello", "" };
    static final int[] protocolMasks = { 192, 768, 3072, 48, 12, 3 };

    protected String protocol = "TLS";
    protected String sslProvider = "";
    protected boolean preferPfs = false;
    protected boolean preferEnabled = true;
    protected String keyManagerAlgorithm = "SunX509";
    protected String trustManagerAlgorithm = keyManagerAlgorithm;
    protected int cipherStrength = 0;
    protected int enabledProtocols = 4032;
    protected String[] cipherSuites = { "*" };

    protected final Object certificateLock = new Object();
    protected CertificateInfo3 certificate = null;
    protected X509Certificate pinnedCertificate = null;
    protected CertificateInfo3 serverCertificate = null;

    protected ErrorReportingTracer owner;
    protected Object lock;
    Socket plainSocket = null;
    SSLSocket sslSocket = null;
    private ComponentException error = null;

    private SSLContext sslContext;
    private KeyManager[] keyManagers;
    private X509TrustManager[] trustManagers;

    SslProviderAdapter(ErrorReportingTracer owner, Object lock) throws Exception
    {
        this.owner = owner;
        this.lock = lock;
        try
        {
            // On failure the algorithm fields keep their earlier values.
            keyManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            trustManagerAlgorithm = keyManagerAlgorithm;
        }
        catch (Exception ex)
        {
        }
        try
        {
            // Initializing a throwaway context warms the provider; any error is ignored here.
            SSLContext.getInstance(protocol).init(null, null, null);
        }
        catch (Exception e)
        {
        }
    }

    void log(String message)
    {
        owner.traceSynchronized(message);
    }

    /**
     * Only the first error is kept until the handshake starts again.
     */
    void reportError(ComponentException e)
    {
        if (error == null) error = e;
    }

    ComponentException getError()
    {
        return error;
    }

    private static ComponentException wrapError(Exception e)
    {
        return (e instanceof ComponentException) ? (ComponentException) e : new ComponentException(0, ComponentException.describe(e));
    }

    /**
     * The certificate in base64 for the authentication events, or "" when it cannot be encoded.
     */
    protected String encodeCertificate(X509Certificate cert)
    {
        try
        {
            return StringUtil.toBase64(cert.getEncoded());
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

    /**
     * The context of the last handshake, kept so that a later connection can resume its session.
     */
    Object getSessionState() { return sslContext; }

    void restoreSessionState(Object context)
    {
        if (context instanceof SSLContext) sslContext = (SSLContext) context;
    }

    Object getSession()
    {
        return (sslSocket == null) ? null : sslSocket.getSession();
    }

    CertificateInfo3 getServerCertificate()
    {
        return serverCertificate;
    }

    /**
     * A changed client certificate needs new key managers and a new context.
     */
    void setClientCertificate(CertificateInfo3 value)
    {
        synchronized (certificateLock)
        {
            if (value != certificate)
            {
                certificate = value;
                initKeyManagers();
                sslContext = null;
            }
        }
    }

    void setPinnedCertificate(CertificateInfo3 value)
    {
        pinnedCertificate = (value == null) ? null : value.getX509Certificate();
    }

    /**
     * "*" maps to "TLS"; a changed protocol needs a new context.
     */
    void setProtocol(String value)
    {
        String s = protocol;
        protocol = (value == null) ? "" : value.trim();
        if (protocol.equals("*")) protocol = "TLS";
        if (!protocol.equals(s)) sslContext = null;
    }

    String getProtocol()
    {
        return protocol;
    }

    void setProvider(String value)
    {
        String s = sslProvider;
        sslProvider = (value == null) ? "" : value.trim();
        if (!sslProvider.equals(s)) sslContext = null;
    }

    String getProviderName()
    {
        return sslProvider;
    }

    void setPreferPfs(boolean value) { preferPfs = value; }

    boolean getPreferPfs() { return preferPfs; }

    void setPreferEnabled(boolean value) { preferEnabled = value; }

    boolean getPreferEnabled() { return preferEnabled; }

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
        for (StringTokenizer st = new StringTokenizer((value == null) ? "" : value.trim(), ";"); st.hasMoreTokens();)
        {
            v.addElement(st.nextToken().trim());
        }
        cipherSuites = (String[]) v.toArray(new String[v.size()]);
    }

    String getEnabledCipherSuites()
    {
        return getJoined(cipherSuites);
    }

    private void initKeyManagers()
    {
        // A key manager exists only when a certificate is set; otherwise the client presents none.
        keyManagers = (certificate != null) ? new KeyManager[] { new ConnectionKeyManager() } : null;
    }

    private void initTrustManagers() throws ComponentException
    {
        try
        {
            trustManagers = null;
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(trustManagerAlgorithm);
            // A null KeyStore makes the factory use the platform's default trust material.
            tmf.init((KeyStore) null);
            TrustManager[] tms = tmf.getTrustManagers();
            Vector v = new Vector();
            for (int i = 0; i < tms.length; i++)
            {
                if (tms[i] instanceof X509TrustManager) v.addElement(new ValidatingTrustManager((X509TrustManager) tms[i]));
            }
            trustManagers = (X509TrustManager[]) v.toArray(new X509TrustManager[v.size()]);
        }
        catch (Exception ex)
        {
            throw wrapError(ex);
        }
    }

    private void wrapSocket(Socket socket, String host, Object context, boolean autoClose) throws ComponentException
    {
        try
        {
            // A new context is built when either the passed or the stored context is missing.
            if (context == null || sslContext == null)
            {
                // An empty provider or "*" means the default provider.
                if (sslProvider.length() == 0 || sslProvider.equals("*"))
                    sslContext = SSLContext.getInstance(protocol);
                else
                    sslContext = SSLContext.getInstance(protocol, sslProvider);
                if (keyManagers == null) initKeyManagers();
                if (trustManagers == null) initTrustManagers();
                sslContext.init(keyManagers, trustManagers, null);
            }
            if (host == null || host.trim().length() == 0) host = socket.getInetAddress().getHostAddress();
            log("Creating SSL socket.");
            sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, socket.getPort(), autoClose);
        }
        catch (Exception ex)
        {
            reportError(wrapError(ex));
        }
        if (error != null) throw error;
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
            selected = preferEnabled ? sslSocket.getEnabledCipherSuites() : sslSocket.getSupportedCipherSuites();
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
        if (preferPfs)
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
     * Wraps the socket and starts the handshake on its own thread; the result goes to the owner's
     * onSslStatus. With wait set the call pumps the owner's events until the handshake ends.
     */
    Socket wrap(Socket socket, String host, boolean clientMode, boolean wait, boolean needClientAuth,
                Object context, boolean autoClose) throws ComponentException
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
                ComponentException result = null;
                try
                {
                    sslSocket.startHandshake();
                }
                catch (IOException e)
                {
                    result = new ComponentException(13003, "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".");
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
                    owner.onSslStatus(result, plainSocket, sslSocket);
                    ThreadUtils.notifyAllOn(lock);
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

    class ConnectionKeyManager implements X509KeyManager
    {
        private String chooseAlias(String keyType)
        {
            synchronized (certificateLock)
            {
                // An alias is offered only when the signature algorithm name ends with the
                // requested key type.
                return (certificate == null || !certificate.getSignatureAlgorithm().endsWith(keyType)) ? null : certificate.getAlias();
            }
        }

        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
        {
            for (int i = 0; keyTypes != null && i < keyTypes.length; i++)
            {
                String alias = chooseAlias(keyTypes[i]);
                if (alias != null) return alias;
            }
            return null;
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
        {
            return chooseAlias(keyType);
        }

        public X509Certificate[] getCertificateChain(String alias)
        {
            X509Certificate[] ret = null;
            try
            {
                Certificate[] certs = (certificate != null) ? certificate.getCertificateChain() : null;
                // With no certificate this returns an empty array; on error it returns null.
                ret = new X509Certificate[(certs == null) ? 0 : certs.length];
                for (int i = 0; i < ret.length; i++) ret[i] = (X509Certificate) certs[i];
            }
            catch (Exception ex)
            {
                reportError(wrapError(ex));
                ret = null;
            }
            return ret;
        }

        public String[] getClientAliases(String keyType, Principal[] issuers)
        {
            String alias = chooseAlias(keyType);
            return (alias == null) ? null : new String[] { alias };
        }

        public PrivateKey getPrivateKey(String alias)
        {
            PrivateKey ret = null;
            try
            {
                ret = (certificate != null) ? certificate.getPrivateKey() : null;
            }
            catch (Exception ex)
            {
                reportError(wrapError(ex));
            }
            return ret;
        }

        public String[] getServerAliases(String keyType, Principal[] issuers)
        {
            String alias = chooseAlias(keyType);
            return (alias == null) ? null : new String[] { alias };
        }
    }

    class ValidatingTrustManager implements X509TrustManager
    {
        private X509TrustManager delegate;

        ValidatingTrustManager(X509TrustManager delegate)
        {
            this.delegate = delegate;
        }

        private void checkTrust(X509Certificate[] chain, String authType, boolean isServerCheck) throws CertificateException
        {
            // One-element arrays let event handlers change the verdict through the owner's calls.
            boolean[] ok = new boolean[1];
            try
            {
                if (isServerCheck) delegate.checkServerTrusted(chain, authType);
                else delegate.checkClientTrusted(chain, authType);
                ok[0] = true;
            }
            catch (CertificateException e)
            {
                ok[0] = false;
            }
            String state = ok[0] ? "Certificate is trusted by the system" : "Certificate is not trusted by the system";
            String base64 = "";
            String subject = "";
            String issuer = "";
            if (chain != null && chain.length > 0)
            {
                X509Certificate cert = chain[0];
                base64 = encodeCertificate(cert);
                subject = cert.getSubjectDN().toString();
                issuer = cert.getIssuerDN().toString();
                // Only for server checks does a platform rejection get overridden, and only when
                // the leaf equals the pinned certificate.
                if (isServerCheck && !ok[0] && cert.equals(pinnedCertificate))
                {
                    state = "Certificate is trusted by the user";
                    ok[0] = true;
                }
                // The remaining chain certificates are added, CRLF-separated, only when the owner
                // asks for them.
                if (owner.getIncludeCertChain())
                {
                    for (int i = 1; i < chain.length; i++) base64 += "\r\n" + encodeCertificate(chain[i]);
                }
            }
            byte[] bb = StringUtil.getBytes(base64);
            // The server certificate is recorded even when it is rejected.
            if (isServerCheck) serverCertificate = new CertificateInfo3(bb);
            owner.handleSslServerAuthentication(bb, subject, issuer, state, ok);
            // The verdict reflects any change a listener made.
            if (!ok[0]) throw new CertificateException(state);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            checkTrust(chain, authType, false);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            checkTrust(chain, authType, true);
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return delegate.getAcceptedIssuers();
        }
    }
}
