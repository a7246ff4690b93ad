package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads one X.509 certificate, DER or PEM, and gives its dates, names, serial number, thumbprints
 * and RSA public key as the SSL checks of SslAwareOperation compare them.
 */
public class ContextHolder {

    private X509Certificate certificate = null;

    /** Loads a certificate from its DER or PEM bytes. */
    public void load(byte[] data) throws FunctionException {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new FunctionException("ContextHolder", "Unable to read the certificate: " + e.getMessage(), e);
        }
    }

    /** Loads a certificate from the file at the given path. */
    public void parse(String path) throws FunctionException {
        try {
            load(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            throw new FunctionException("ContextHolder", "Unable to read the certificate file " + path + ": " + e.getMessage(), e);
        }
    }

    public byte[] getEncoded() throws FunctionException {
        try {
            return certificate.getEncoded();
        } catch (Exception e) {
            throw new FunctionException("ContextHolder", e.getMessage(), e);
        }
    }

    public String getEffectiveDate() { return formatDate(certificate.getNotBefore()); }

    public String getExpirationDate() { return formatDate(certificate.getNotAfter()); }

    public String getIssuer() { return certificate.getIssuerX500Principal().toString(); }

    public String getSubject() { return certificate.getSubjectX500Principal().toString(); }

    public String getSerialNumber() { return certificate.getSerialNumber().toString(16).toUpperCase(); }

    public String getSha1Thumbprint() throws FunctionException { return thumbprint("SHA-1"); }

    public String getMd5Thumbprint() throws FunctionException { return thumbprint("MD5"); }

    /**
     * The RSA public key as PKCS#1 PEM, lines ending in CRLF; the key is the bit string inside the
     * certificate's SubjectPublicKeyInfo.
     */
    public String getPublicKey() {
        byte[] spki = certificate.getPublicKey().getEncoded();
        int[] outer = readHeader(spki, 0);
        int[] algorithm = readHeader(spki, outer[0]);
        int[] bits = readHeader(spki, algorithm[0] + algorithm[1]);
        // The first content byte of the bit string counts its unused bits.
        byte[] key = new byte[bits[1] - 1];
        System.arraycopy(spki, bits[0] + 1, key, 0, key.length);
        String body = Base64.getMimeEncoder(64, "\r\n".getBytes()).encodeToString(key);
        return "-----BEGIN RSA PUBLIC KEY-----\r\n" + body + "\r\n-----END RSA PUBLIC KEY-----\r\n";
    }

    /** Returns the content offset and length of the DER element at pos. */
    private static int[] readHeader(byte[] der, int pos) {
        int length = der[pos + 1] & 0xff;
        int offset = pos + 2;
        if (length > 0x80) {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++)
                length = (length << 8) | (der[offset++] & 0xff);
        }
        return new int[] { offset, length };
    }

    private String thumbprint(String algorithm) throws FunctionException {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(certificate.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < hash.length; i++)
                sb.append(String.format("%02x", hash[i] & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new FunctionException("ContextHolder", e.getMessage(), e);
        }
    }

    private static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
