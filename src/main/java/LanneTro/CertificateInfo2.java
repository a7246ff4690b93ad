package LanneTro;

import java.util.Vector;

/**
 * The details of one certificate entry as a store reports them; every string starts as empty, never null.
 */
public class CertificateInfo2 {

    private byte[] encoded = MimeConstants.EMPTY_BYTES;
    private String name = "";
    private String alias = "";
    private String version = "";
    private String subject = "";
    private String issuer = "";
    private String serialNumber = "";
    private String signatureAlgorithm = "";
    private String keyAlgorithm = "";
    private int keySize = 0;
    private String validFrom = "";
    private String validTo = "";
    private String password = "";
    private String privateKey = "";
    private boolean hasPrivateKey = false;
    private String md5Fingerprint = "";
    private String sha1Fingerprint = "";
    private String sha256Fingerprint = "";
    private Vector extensions = new Vector();

    public CertificateInfo2() {}

    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * Stores a copy of the array that was passed in.
     */
    public void setEncoded(byte[] value) {
        encoded = ByteUtils.copy(value);
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String value) {
        alias = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        version = value;
    }

    /** The distinguished name of the subject. */
    public String getSubject() {
        return subject;
    }

    public void setSubject(String value) {
        subject = value;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String value) {
        issuer = value;
    }

    /** A certificate is self-signed when it names itself as its issuer. */
    public boolean isSelfSigned() {
        return subject.length() > 0 && subject.equals(issuer);
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String value) {
        serialNumber = value;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String value) {
        signatureAlgorithm = value;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public void setKeyAlgorithm(String value) {
        keyAlgorithm = value;
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int value) {
        keySize = value;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String value) {
        validFrom = value;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String value) {
        validTo = value;
    }

    public void setPassword(String value) {
        password = value;
    }

    public void setPrivateKey(String value) {
        privateKey = value;
    }

    public void setHasPrivateKey(boolean value) {
        hasPrivateKey = value;
    }

    public void setMd5Fingerprint(String value) {
        md5Fingerprint = value;
    }

    public String getSha1Digest() {
        return sha1Fingerprint;
    }

    public void setSha1Fingerprint(String value) {
        sha1Fingerprint = value;
    }

    public String getSha256Digest() {
        return sha256Fingerprint;
    }

    public void setSha256Fingerprint(String value) {
        sha256Fingerprint = value;
    }

    /**
     * Returns the live vector, so changes made by the caller alter this entry.
     */
    public Vector getExtensions() {
        return extensions;
    }

    public void setExtensions(Vector value) {
        extensions = value;
    }
}
