/*
 * Holds a set of string fields, a flags int, an enabled flag, an encoded byte array and a Vector
 * of entries, each with a plain getter and setter. A second set of certificate-style accessors,
 * such as issuer, subject, thumbprint and serial number, reads and writes the same generic fields,
 * so each of those names shares storage with one generic property. Common name, organization and
 * country are not stored; they are parsed out of the subject on each call.
 */
package GardeZa;

import java.util.Vector;

public class CommandOptions {

    /**
     * setEncoded stores what ByteUtil2.copyOf returns, while getEncoded returns the held array
     * itself.
     */
    private byte[] encoded = SecurityConfig.emptyBytes;
    private int flags = 0;
    /**
     * Strings start empty rather than null, and getSubjectAttribute relies on this when it reads
     * the subject's length.
     */
    private String name = "";
    private String description = "";
    private String label = "";
    private String alias = "";
    private String version = "";
    private String vendor = "";
    private String source = "";
    private String target = "";
    private String category = "";
    private String owner = "";
    private String comment = "";
    private String url = "";
    private String reference = "";
    private boolean enabled = false;
    /**
     * getEntries returns this Vector itself and setEntries keeps the caller's Vector, so changes
     * made on either side are shared.
     */
    private Vector entries = new Vector();

    CommandOptions() {}
    
    public byte[] getEncoded() {
        return encoded;
    }

    public void setEncoded(byte[] newValue) {
        encoded = ByteUtil2.copyOf(newValue);
    }

    public String getName() {
        return name;
    }

    public void setName(String newValue) {
        name = newValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String newValue) {
        description = newValue;
    }

    public Vector getEntries() {
        return entries;
    }

    public void setEntries(Vector value) {
        this.entries = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String provider) {
        this.version = provider;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
    
    public String getVendor() {
	return vendor;
    }

    public void setVendor(String newVal) {
	vendor = newVal;
    }

    public String getSource() {
	return source;
    }

    public void setSource(String newVal) {
	source = newVal;
    }

    public String getTarget() {
	return target;
    }

    public void setTarget(String newVal) {
	target = newVal;
    }

    public String getCategory() {
	return category;
    }

    public void setCategory(String newVal) {
	category = newVal;
    }

    public String getOwner() {
	return owner;
    }

    public void setOwner(String newVal) {
	owner = newVal;
    }

    public String getComment() {
	return comment;
    }

    public void setComment(String newVal) {
	comment = newVal;
    }

    public String getReference() {
	return reference;
    }

    public void setReference(String newVal) {
	reference = newVal;
    }

    public String getUrl() {
	return url;
    }

    public void setUrl(String newVal) {
	url = newVal;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /** The validity end date. */
    public void setValidTo(String value) { setDescription(value); }

    /** The name of the entry in its key store. */
    public String getKeyId() { return getAlias(); }

    /**
     * setValidTo writes description, which getDescription reads back; setEntryName writes alias,
     * the field getKeyId returns.
     */
    public void setEntryName(String value) { setAlias(value); }

    public String getIssuer() { return getLabel(); }

    public void setIssuer(String value) { setLabel(value); }

    /**
     * Key algorithm is the vendor field, and setKeyType writes it too.
     */
    public String getKeyAlgorithm() { return getVendor(); }

    public void setKeyAlgorithm(String value) { setVendor(value); }

    public void setKeyType(String value) { setKeyAlgorithm(value); }

    /**
     * Serial number lives in source and signature algorithm in target.
     */
    public String getSerialNumber() { return getSource(); }

    public void setSerialNumber(String value) { setSource(value); }

    public String getSignatureAlgorithm() { return getTarget(); }

    public void setSignatureAlgorithm(String value) { setTarget(value); }

    /** The distinguished name of the subject. */
    public String getSubject() { return getCategory(); }

    public void setSubject(String value) { setCategory(value); }

    /**
     * setSubjectName and setSubject both write category, which getSubject and the attribute
     * getters read.
     */
    public void setSubjectName(String value) { setSubject(value); }

    /**
     * Attribute types are matched ignoring case, and an absent attribute gives an empty string.
     */
    public String getCommonName() { return getSubjectAttribute("CN"); }

    public String getOrganization() { return getSubjectAttribute("O"); }

    public String getCountry() { return getSubjectAttribute("C"); }

    /**
     * The value of one attribute of the subject, which reads like "CN=www.example.com, O=Example"
     * with a value that holds a comma in double quotes; empty when the subject has no attribute of
     * that type.
     */
    private String getSubjectAttribute(String type) {
        String subject = getSubject();
        int start = 0;
        boolean quoted = false;
        // The loop runs to length inclusive, so the text after the last comma is also handled as a
        // part. Example: for O="Acme, Inc", CN=x and type O, the comma inside the quotes is
        // skipped because quoted is true. The part O="Acme, Inc" is cut at the next comma, and its
        // outer quotes are stripped to give Acme, Inc.
        for (int i = 0; i <= subject.length(); i++) {
            if (i == subject.length() || (!quoted && subject.charAt(i) == ',')) {
                String part = subject.substring(start, i).trim();
                int eq = part.indexOf('=');
                // A part with no '=', or with '=' as its first character, is skipped, and the
                // first matching part wins.
                if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(type)) {
                    String value = part.substring(eq + 1).trim();
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);
                    return value;
                }
                start = i + 1;
            } else if (subject.charAt(i) == '"') {
                quoted = !quoted;
            }
        }
        return "";
    }

    /**
     * Both MD5 setters write owner, which getOwner reads back.
     */
    public void setMd5Fingerprint(String value) { setOwner(value); }

    public void setMd5(String value) { setMd5Fingerprint(value); }

    /** The SHA-1 fingerprint. */
    public String getThumbprint() { return getComment(); }

    /**
     * setThumbprint, setSha1Fingerprint and setSha1 all write comment, so the last one called
     * wins.
     */
    public void setThumbprint(String value) { setComment(value); }

    public void setSha1Fingerprint(String value) { setThumbprint(value); }

    public void setSha1(String value) { setThumbprint(value); }

    /**
     * Both SHA-256 setters write url, which getUrl reads back.
     */
    public void setSha256Fingerprint(String value) { setUrl(value); }

    public void setSha256(String value) { setSha256Fingerprint(value); }

    public void setEntryValue(String value) { setReference(value); }

    /**
     * setValue and setEntryValue both write reference.
     */
    public void setValue(String value) { setEntryValue(value); }
}
