package LanneTro;

import java.security.cert.X509Certificate;

/**
 * Certificate helpers for KeyCertificate2 and the TLS engine; the work is done by CertUtil.
 */
class CertUtil3
{
    /** Decodes a DER X.509 certificate. */
    public static X509Certificate parseCertificate(byte[] data) { return CertUtil.decodeCertificate(data); }

    /**
     * Reads a certificate signing request, as CertUtil.parseCsr does (a file name or the request
     * text, with its signature checked), and gives a new certificate holding the request's public
     * key, serial number, signature algorithm, subject and extensions. When extract has room, its
     * first element receives the text form of the request.
     */
    public static KeyCertificate2 parseCertificate(String csr, String[] extract)
    {
        CertificateRecord request = CertUtil.parseCsr(csr, extract);

        KeyCertificate2 cert = new KeyCertificate2(ByteUtils.asBytes(request.getPublicKeyEncodedRaw()));
        cert.setNew(true);

        // The fields are those the store fills in for a loaded certificate.
        ConnectionProperties3 info = cert.getEntry();
        CertificateInfo2 entry = request.getEntry();
        info.setTimeout(entry.getSerialNumber());
        info.setCharset(entry.getSignatureAlgorithm());
        info.setRole(entry.getSubject());
        info.setParams(entry.getExtensions());
        return cert;
    }
}
