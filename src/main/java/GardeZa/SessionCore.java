package GardeZa;

/**
 * The vault archive client as ConnectionSettings6 drives it. Its accepted server certificate and
 * its own certificate are held as KeyContainer objects, which the settings edit in place; they are
 * handed to the socket as CertificateWrapper copies when it connects.
 */
public class SessionCore extends GlacierVaultClient
{
    /** Set by the owner while it assigns its defaults. */
    public boolean initializing = false;

    private KeyContainer acceptedCertificate = null;
    private KeyContainer ownCertificate = null;

    public SessionCore(Object listener, Object config)
    {
        super(listener, config);
    }

    /** The server certificate accepted without checking its chain. */
    public KeyContainer getCertificate()
    {
        return acceptedCertificate;
    }

    public void setCertificate(KeyContainer value)
    {
        acceptedCertificate = value;
    }

    /** The certificate, with its private key, this client presents. */
    public KeyContainer getCaCertificate()
    {
        return ownCertificate;
    }

    public void setSecondCertificate(KeyContainer value)
    {
        ownCertificate = value;
    }

    /** The certificate the server presented; empty before a secure connection. */
    public KeyContainer getRootCertificate()
    {
        CertificateWrapper cert = getSslSession();
        return (cert == null) ? new KeyContainer() : new KeyContainer(cert.getEncoded());
    }

    @Override
    public void connect(boolean flag) throws ApiException
    {
        setClientCertificate(toWrapper(acceptedCertificate));
        setLocalCertificate(toWrapper(ownCertificate));
        super.connect(flag);
    }

    /** The same store and certificate read again as the socket's type; none while nothing is loaded. */
    private static CertificateWrapper toWrapper(KeyContainer cert)
    {
        if ((cert == null) || (cert.getRawCertBytes().length == 0))
            return null;
        return new CertificateWrapper(cert.getCertType(), cert.getStoreBytes(), cert.getAlias(), cert.getPassword(), cert.getCertBytes());
    }
}
