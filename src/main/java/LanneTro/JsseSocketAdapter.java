package LanneTro;

import com.sun.net.ssl.KeyManager;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509KeyManager;
import com.sun.net.ssl.X509TrustManager;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;

/**
 * This socket type uses the com.sun.net.ssl JSSE API.
 */
class JsseSocketAdapter extends SslConnection
{
    /**
     * Instantiates a Sun JSSE connection.
     *
     * @param context the owning context from which this socket is created.
     * @param owner the wrapped socket.
     *
     * @exception Exception if there is an initialization error.
     */
    JsseSocketAdapter(ComponentBase context, Object owner)
        throws Exception
    {
        super(context, owner);

        try
        {
            // Key and trust managers use the same default algorithm. If the lookup fails, the
            // fields keep their earlier values.
            keyManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            trustManagerAlgorithm = keyManagerAlgorithm;
        }
        catch (Exception ignored) { }

        try
        {
            // This initializes a throwaway context, probably only to make the provider load early.
            // Any failure is ignored so construction does not fail.
            SSLContext.getInstance(protocol).init(null, null, null);
        }
        catch (Exception ignored) { }
    }

    /**
     * @see SslConnection#invalidateSession
     */
    @Override
    protected void invalidateSession()
    {
        // A client key manager is set only when a key store is present. Otherwise no client
        // certificate is offered.
        if (keyStore != null)
            keyManagers = new X509KeyManager [] {new ClientKeyManager()};
        else
            keyManagers = null;
    }

    /**
     * @see SslConnection#invalidateContext
     */
    @Override
    protected void invalidateContext()
        throws ConfigException
    {
        try
        {
            trustManagers = null;
            // A non-empty keyPassword is used here as the provider name for the factory, not as a
            // password.
            TrustManagerFactory trustManagerFactory =
                keyPassword.length() == 0 ?
                    TrustManagerFactory.getInstance(trustManagerAlgorithm) :
                    TrustManagerFactory.getInstance(trustManagerAlgorithm,
                                                    keyPassword);
            // Initializing with a null KeyStore uses the system default trust store.
            trustManagerFactory.init((KeyStore)null);
            TrustManager [] unwrapToX509TrustManagers =
                                                trustManagerFactory.getTrustManagers();
            // Each system manager is wrapped so every trust decision is reported. The cast assumes
            // all of them are X509.
            trustManagers = new X509TrustManager[unwrapToX509TrustManagers.length];
            for (int x = 0; x < unwrapToX509TrustManagers.length; x++)
            {
                trustManagers[x] = new ValidatingTrustManager(
                    (X509TrustManager)unwrapToX509TrustManagers[x]);
            }
        }
        catch (Exception ex)
        {
            throw new ConfigException(ex);
        }
    }

    /**
     * @see SslConnection#invalidateCache
     */
    @Override
    protected void invalidateCache()
    {
        // Dropping the context makes the next wrapSocket build a new one.
        sslContext = null;
    }

    /**
     * Gets this socket's JSSE session holder.
     *
     * @return the JSSE session holder.
     */
    @Override
    protected Object getSessionHolder()
    {
        // The context is the session holder passed back in through setSession.
        return sslContext;
    }

    /**
     * Sets this connection's JSSE session holder.
     *
     * @param sessionHolder the sessionHolder.
     */
    @Override
    protected void setSession(Object sessionHolder)
    {
        // The holder must be an SSLContext, or a ClassCastException is thrown.
        sslContext = (SSLContext)sessionHolder;
    }

    /**
     * Instantiates a SSL facility using a <code>javax.net.ssl.SSLSocket</code>.
     *
     * @param socket the connection on which this traffic
     * should be wrapped.
     * @param peer the host name of the peer; if empty, the socket's
     * address is used.
     * @param sessionHolder the session holder for this connection, or
     * <code>null</code> if no session is available.
     *
     * @param saveSession passed to the socket factory as its auto-close flag.
     *
     * @exception ConfigException if connection cannot be wrapped.
     */
    @Override
    protected void wrapSocket(
        Socket socket, String peer, Object sessionHolder, boolean saveSession)
    throws ConfigException
    {
        try
        {
            // A context is rebuilt unless both a holder is given and one already exists. A passed
            // holder is never installed here.
            if (sessionHolder == null || this.sslContext == null)
            {
                // An empty identification or "*" means the default provider for the protocol.
                sslContext = identification.length() == 0 ||
                    identification.equals("*") ? SSLContext.getInstance(protocol) :
                    SSLContext.getInstance(protocol, identification);

                // Managers are built lazily on first use, before init needs them.
                if (keyManagers == null)
                    invalidateSession();

                if (trustManagers == null)
                    invalidateContext();

                sslContext.init(keyManagers, trustManagers, null);
            }
            // When no peer name is given, the numeric address is used.
            if (peer == null || peer.trim().length() == 0)
                peer = socket.getInetAddress().getHostAddress();

            int port = socket.getPort();

            trace("Creating SSL socket.");

            if (sessionHolder != null)
                trace("Reuse SSLSession is not avariable in JDK1.3");
            // The existing socket is layered over; saveSession becomes the factory's autoClose
            // flag.
            this.sslSocket =
                (SSLSocket)sslContext.getSocketFactory().createSocket(
                socket, peer, port, saveSession);
        }
        catch (Exception ex)
        {
            // Errors are recorded, not thrown, and checkError below raises them after the attempt.
            handleException(new ConfigException(ex));
        }

        checkError();
    }

    /**
     * Wraps the system trust manager and reports each trust decision
     * together with the certificate details.
     */
    class ValidatingTrustManager implements X509TrustManager
    {
        /**
         * Constructs a trust manager wrapper.
         *
         *  @param delegate the JSSE trust manager to wrap.
         */
        public ValidatingTrustManager(X509TrustManager delegate)
        {
            this.delegate = delegate;
        }

        /**
         * The array has one element so the flag is handed as a mutable value to the trace calls.
         */
        private boolean checkTrust(X509Certificate[] chain, boolean serverTrust)
        {
            boolean [] trusted = null;
            if (serverTrust)
                trusted = new boolean[]{delegate.isServerTrusted(chain)};
            else
                trusted = new boolean[]{delegate.isClientTrusted(chain)};

            String keyPurpose =
                trusted[0] ? "Certificate is trusted by the system" :
                             "Certificate is not trusted by the system";

            String fingerprint = "";
            String serverName = "";
            String serverIssuer = "";

            // An empty or null chain leaves the fingerprint and names empty but still produces a
            // report.
            if (chain != null && chain.length > 0)
            {
                X509Certificate cert = chain[0];
                fingerprint = fingerprint(cert);
                serverName = cert.getSubjectDN().toString();
                serverIssuer = cert.getIssuerDN().toString();

                // A server certificate the system rejects is still accepted
                // if it is the one the user explicitly trusted.
                if (serverTrust && trusted[0] == false)
                {
                    // A server certificate rejected by the system is accepted when it equals the
                    // keyManager value, and is then marked trusted by the user.
                    if (keyManager != null && cert.equals(keyManager.getX509Certificate()))
                    {
                        keyPurpose = "Certificate is trusted by the user";
                        trusted[0] = true;
                    }
                }

                // With the chain option on, the fingerprints of the issuer certificates are added
                // one per line after the leaf's.
                if (owner instanceof SslFirewallClient &&
                    ((SslFirewallClient)owner).isIncludeCertChain())
                {
                    for (int x=1; x<chain.length; x++)
                        fingerprint += "\r\n" + fingerprint(chain[x]);
                }
            }

            if (serverTrust)
            {
                // The last server certificate info is kept on the connection.
                byte[] chainBytes = StringUtil3.toBytes(fingerprint);
                trustManager = new CertificateInfo3(chainBytes);
                traceRead(chainBytes, serverName, serverIssuer, keyPurpose,
                          trusted);
            }
            else
            {
                traceWrite(StringUtil3.toBytes(fingerprint), serverName,
                           serverIssuer, keyPurpose, trusted);
            }

            // The result may be the user override, not the system's own answer.
            return trusted[0];
        }

        public boolean isServerTrusted(X509Certificate[] chain)
        {
            return checkTrust(chain, true);
        }

        public boolean isClientTrusted(X509Certificate[] chain)
        {
            return checkTrust(chain, false);
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            // Accepted issuers come only from the system manager.
            return delegate.getAcceptedIssuers();
        }

        private X509TrustManager delegate;
    }

    /**
     * Supplies the client certificate and key for a TLS
     * handshake from the configured key store.
     */
    class ClientKeyManager implements X509KeyManager
    {
        public X509Certificate[] getCertificateChain(String serverDN)
        {
            X509Certificate[] result = null;
            try
            {
                // A missing store gives an empty chain, not null. Null is returned only after an
                // error.
                Certificate[] chain = keyStore == null ? null :
                    keyStore.getCertificateChain();
                result = new X509Certificate[chain == null ? 0 : chain.length];
                for (int x=0; x < result.length; x++)
                    result[x] = (X509Certificate)chain[x];
            }
            catch (Exception ex)
            {
                handleException(new ConfigException(ex));
                result = null;
            }

            return result;
        }

        public PrivateKey getPrivateKey(String serverDN)
        {
            try
            {
                // Failures are recorded and null is returned, so the handshake goes on without a
                // key.
                return keyStore == null ? null : keyStore.getPrivateKey();
            }
            catch (Exception ex)
            {
                handleException(new ConfigException(ex));
            }

            return null;
        }

        public String chooseClientAlias(String keyType, Principal[] issuers)
        {
            // The alias is offered only when the issuer DN ends with the requested key type; the
            // issuers argument is ignored.
            synchronized(lock)
            {
                return keyStore != null &&
                    keyStore.getIssuerDn().endsWith(keyType) ?
                    keyStore.getKeyAlias() : null;
            }
        }

        public String chooseServerAlias(String keyType, Principal[] issuers)
        {
            synchronized(lock)
            {
                 return keyStore != null &&
                     keyStore.getIssuerDn().endsWith(keyType) ?
                     keyStore.getKeyAlias() : null;
            }
        }

        public String [] getClientAliases(String keyType, Principal[] issuers)
        {
            // Alias listing is not supported; only the chosen alias is used.
            return null;
        }

        public String [] getServerAliases(String keyType, Principal[] issuers)
        {
            return null;
        }
    }

    // The underlying client context.
    private SSLContext sslContext;

    //the client key manager
    private KeyManager [] keyManagers;

    //the client trust manager
    private X509TrustManager [] trustManagers;
}
