package LanneTro;

import java.io.File;
import java.io.FileInputStream;

/**
 * Certificate store loaded from a PKCS7 (P7B) blob or file.
 */
public class CertificateStore3 extends SshKeyStore implements CertificateStore4 {


    protected CertificateStore3() {
    }

    /**
     * Load certificates from a file or a byte array
     *
     * @param format 11 for a file, otherwise a blob
     * @param ekey   the filename or a byte array
     * @param passw  not used
     * @exception ServiceException
     */
    @Override
    public void load(int format, byte[] ekey, String passw) {

        // Format 11 means the key bytes hold a file name; the file contents then replace them.
        if (format == 11) {
            File f = new File(StringUtil4.asText(ekey));

            if (!f.exists()) {
                throw new ServiceException(303, //$NON-NLS-1$
                        "Could not open file (" + f.getName() + ")."); //$NON-NLS-1$
            }

            ByteBuffer3 ekey2 = new ByteBuffer3();
            byte[] buf = new byte[65536];
            int offset = 0;
            try {
                FileInputStream in = new FileInputStream(f);
                // read returns -1 at end of file and 0 only for an empty buffer, so "> 0" ends the
                // loop at end of file.
                while ((offset = in.read(buf)) > 0) {
                    ekey2.append(buf, 0, offset);
                }
                in.close();
            } catch (Exception e) {
                throw new ServiceException(305, //$NON-NLS-1$
                        "Could not read file (" + f.getName() + ")."); //$NON-NLS-1$
            }
            ekey = ekey2.toByteArray();
        }

        byte[] startTag = StringUtil4.encodeText("-----BEGIN PKCS7-----"); //$NON-NLS-1$
        byte[] endTag = StringUtil4.encodeText("-----END PKCS7-----"); //$NON-NLS-1$

        // PEM-wrapped input has its header, footer and surrounding line breaks stripped before
        // Base64 decoding; anything else is parsed as raw DER.
        if (ByteBuffer3.regionMatches(startTag, 0, ekey, 0, startTag.length)) {
            // P7B style
            int ix = startTag.length;
            for (; ix < ekey.length; ix++
                ) {
                if ((ekey[ix] != '\r') && (ekey[ix] != '\n')) {
                    break;
                }
            }

            int ix2;
            if ((ix2 = ByteBuffer3.indexOf(ekey, endTag)) < 0) {
                throw new ServiceException(0,
                        "Cannot find '-----END PKCS7-----' in the P7B file."); //$NON-NLS-1$
            }
            // Steps back from the end marker and skips trailing CR/LF, so ix2 ends on the last
            // Base64 byte and the copied length is ix2 - ix + 1.
            ix2--;
            for (; ix2 >= 0; ix2--
                ) {
                if ((ekey[ix2] != '\r') && (ekey[ix2] != '\n')) {
                    break;
                }
            }

            byte[] ekey2 = StringUtil4.copyRange(ekey, ix, ix2 - ix + 1);

            ekey2 = StringUtil4.base64Decode(ekey2);
            ekey = ekey2;
        }

        parsePkcs7(ekey);
    }

    private void parsePkcs7(byte[] blob) {
        SignedDataParser blob2 = new SignedDataParser();
        blob2.load(blob);

        // Only signed-data content is accepted; its certificate list is what populates the store.
        if (!(blob2.contentInfo.next instanceof ExtendedHeaderCodec)) {
            throw new ServiceException(271, "Blob is not a correct PKCS7 structure."); //$NON-NLS-1$
        }

        ExtendedHeaderCodec sd = (ExtendedHeaderCodec) blob2.contentInfo.next;


        for (int i = 0; i < sd.certificates.size(); i++
            ) {
            ConfigEntry3 ce;
            ce = new ConfigEntry3();

            ce.handler = (CertificateEntry) sd.certificates.get(i);
            ce.name = getSubject(ce.handler);
            entries.add(ce);
        }

    }

    /**
     * Find the information in the certificate by subject name or encoding
     *
     * @param issuer       the subject name to look for, or "*"
     * @param hkey        the encoded certificate to look for
     * @return ConnectionProperties3 - containing the information for the certificate
     * @exception ServiceException if it cannot be found
     */
    @Override
    public ConnectionProperties3 findCertificateBySubject(String issuer, byte[] hkey) {

        ConfigEntry3 found = null;
        for (int i = 0; i < entries.size(); i++
            ) {
            ConfigEntry3 ce = (ConfigEntry3) entries.get(i);
            String dname = getSubject(ce.handler);

            // Later entries override earlier ones for "*" and exact or normalized name matches, so
            // the last match wins; substring matches apply only while nothing is found yet.
            if (issuer.equals("*")) //$NON-NLS-1$
            {
                found = ce;
            } else if (StringUtil4.namesMatch(dname, issuer)) {
                found = ce;
            } else if (StringUtil4.namesMatch(CertUtil.normalizeDn(dname), CertUtil.normalizeDn(issuer))) {
                found = ce;
            } else if (found == null) {
                if (dname.toLowerCase().indexOf(issuer.toLowerCase()) > -1) {
                    found = ce;
                } else if (CertUtil.normalizeDn(dname).toLowerCase().indexOf(CertUtil.normalizeDn(issuer.toLowerCase())) > -1) {
                    found = ce;
                }
            }
            // A matching encoding overrides any name match and is checked for every entry.
            if (StringUtil4.arraysEqual(hkey, getEncoded(ce.handler))) {
                found = ce;
            }
        }

        ConnectionProperties3 info = new ConnectionProperties3();

        if (found != null) {
            String dname = getSubject(found.handler);
            // Selecting a certificate also updates the store's current name and certificateData as
            // a side effect.
            name = dname;
            byte[] eekey = getEncoded(found.handler);

            info.setKey(eekey);
            info.setHost(getValidFrom(found.handler));
            info.setDatabase(getValidTo(found.handler));
            info.setParams(getExtensions(found.handler));
            info.setUser(getIssuer(found.handler));
            info.setPassword(found.name);
            info.setSchema(getKeyAlgorithm(found.handler));
            info.setPort(getKeySize(found.handler));
            info.setTimeout(getSerialNumber(found.handler));
            info.setCharset(getSignatureAlgorithm(found.handler));
            info.setRole(dname);
            info.setLocale(CertUtil.digestToHex("MD5", eekey)); //$NON-NLS-1$
            info.setProxyHost(CertUtil.digestToHex("SHA1", eekey)); //$NON-NLS-1$
            info.setOption(CertUtil.digestToHex("SHA256", eekey)); //$NON-NLS-1$
            info.setComment(getVersion(found.handler));
            info.setTitle(found.value);

            certificateData = info.getKey();
        } else {
            throw new ServiceException(272, "Cannot find specified certificate."); //$NON-NLS-1$
        }
        return info;
    }

    /**
     * Create a new PKCS7 structure
     *
     * @return SignedDataParser
     */
    static public SignedDataParser newPkcs7() {
        SignedDataParser p7 = new SignedDataParser();
        p7.contentInfo = new ChainedTransform();
        ExtendedHeaderCodec sd = new ExtendedHeaderCodec();
        p7.contentInfo.next = sd;

        // The inner content type is PKCS#7 data and the outer one signed-data.
        sd.content.header.oid = "1.2.840.113549.1.7.1"; //$NON-NLS-1$
        sd.content.header.setExplicit(false);
        sd.content.contentInfo.setExplicit(false);

        p7.header.oid = "1.2.840.113549.1.7.2"; //$NON-NLS-1$

        return p7;
    }

    /**
     * Add a certificate to the PKCS7 structure
     *
     * @param p7   the P7B structure to add to
     * @param cert the new certificate
     */
    public static void addCertificate(SignedDataParser p7, byte[] cert) {
        if (p7.contentInfo == null) {
            p7.contentInfo = new ChainedTransform();
        }

        ExtendedHeaderCodec sd = (ExtendedHeaderCodec) p7.contentInfo.next;
        if (sd == null) {
            sd = new ExtendedHeaderCodec();
            p7.contentInfo.next = sd;

            sd.content.header.oid = "1.2.840.113549.1.7.1"; //$NON-NLS-1$
            sd.content.header.setExplicit(false);
            sd.content.contentInfo.setExplicit(false);
        }

        CertificateEntry c = new CertificateEntry();
        CertificateData dc = new CertificateData();
        dc.load(cert);
        c.certificate = dc;

        sd.certificates.add(c);
    }

    /**
     * Get the certificate whose issuer is not in the store and which issues
     * another certificate in the store
     *
     * @return the encoded certificate, or null
     */
    public byte[] getRootCertificate() {
        if (entries.size() == 0) {
            return null;
        }

        try {
            String[] issuers = new String[entries.size()];
            String[] subjects = new String[entries.size()];
            for (int x = 0; x < entries.size(); x++
                ) {
                issuers[x] = getIssuer(((ConfigEntry3) entries.get(x)).handler);
                subjects[x] = getSubject(((ConfigEntry3) entries.get(x)).handler);
            }

            // A root here is a certificate whose issuer is no other entry's subject and whose
            // subject issues another entry; the first such entry is returned.
            for (int x = 0; x < entries.size(); x++
                ) {
                boolean foundIssuer = false;
                boolean foundSubject = false;
                for (int i = 0; i < entries.size(); i++
                    ) {
                    // A self-signed certificate is not compared with itself, so it never counts as
                    // its own issuer.
                    if (i != x) {
                        if (!foundIssuer) {
                            foundIssuer = issuers[x].equals(subjects[i]);
                        }
                        if (!foundSubject) {
                            foundSubject = subjects[x].equals(issuers[i]);
                        }
                    }
                }
                if (!foundIssuer && foundSubject) {
                    return getEncoded(((ConfigEntry3) entries.get(x)).handler);
                }
            }

            return null;
        } catch (Exception ex) {
        }
        return null;
    }

}
