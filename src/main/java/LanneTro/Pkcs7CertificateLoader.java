/*
 * Loads certificates from a PKCS #7 (P7B) blob, given either directly or as a file path, and looks
 * them up by name or by bytes. load reads the file when asked. If the data starts with the BEGIN
 * marker, it strips the armor and Base64-decodes the body. parseCertificate then decodes the CMS
 * structure, appends one Declaration per certificate to the inherited entries list, and orders
 * that list root first. findCertificate picks one entry and copies its fields and digests into a
 * ConnectionOptions2, also setting the inherited alias and encodedCert. The static helpers build a
 * parser of the same shape and add encoded certificates to it.
 */
package LanneTro;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class Pkcs7CertificateLoader extends CertificateStore8 implements CertificateStoreApi {
    protected Pkcs7CertificateLoader() {
        super();
    }

    @Override
    public void load(int loadType, byte[] data, String password) {
        byte[] pem;
        byte[] beginMarker;
        byte[] endMarker;
        int len;
        int start;
        int end;
        // load type 11: data holds the path of the file to read
        if (loadType == 11) {
            File file = new File(StringUtil3.bytesToString(data));
            if (!file.exists()) {
                throw new ConfigException(303, "Could not open file (" + file.getName() + ").");
            }
            ByteArrayBuffer2 content = new ByteArrayBuffer2();
            byte[] chunk = new byte[65536];
            int count;
            try {
                FileInputStream stream = new FileInputStream(file);
                count = 0;
                // Chunks of up to 64 KiB are appended until read returns a count of zero or less.
                while ((count = stream.read(chunk)) > 0) {
                    content.append(chunk, 0, count);
                }
                stream.close();
            } catch (Exception e) {
                throw new ConfigException(305, "Could not read file (" + file.getName() + ").");
            }
            // From here on, data holds the file contents, so both load types share the parsing
            // below.
            data = content.toByteArray();
        }
        pem = data;
        beginMarker = StringUtil3.stringToBytes("-----BEGIN PKCS7-----");
        endMarker = StringUtil3.stringToBytes("-----END PKCS7-----");
        // Only data that begins exactly with the BEGIN marker is treated as armored. Anything
        // else, including armor with leading whitespace, goes to the parser as binary.
        if (ByteArrayBuffer2.startsWith(beginMarker, 0, pem, 0, beginMarker.length)) {
            start = beginMarker.length;
            // Skips CR and LF after the 21-byte marker. For example, "-----BEGIN PKCS7-----\r\nAB"
            // moves start from 21 to 23.
            while (start < pem.length) {
                if (pem[start] != 13 && pem[start] != 10) {
                    break;
                }
                start++;
            }
            end = ByteArrayBuffer2.indexOf(pem, endMarker);
            if (end < 0) {
                throw new ConfigException(0, "Cannot find '-----END PKCS7-----' in the P7B file.");
            }
            // Steps back over CR and LF, so end is the last body byte, inclusive. Example: 'A' at
            // 23, 'B' at 24, CRLF at 25 and 26, END at 27; end becomes 24 and len is 24 - 23 + 1 =
            // 2.
            end--;
            while (end >= 0 && (pem[end] == 13 || pem[end] == 10)) {
                end--;
            }
            len = end - start + 1;
            pem = StringUtil3.subArray(pem, start, len);
            pem = StringUtil3.base64Decode(pem);
        }

        parseCertificate(pem);
    }

    private void parseCertificate(byte[] data) {
        CmsContentParser parser = new CmsContentParser();
        parser.decodeAll(data);

        // Only an ExtensionsMessage as inner content is accepted, the same type newSignedData
        // builds; anything else gives error 271.
        if (!(parser.contentBuffer.inner instanceof ExtensionsMessage)) {
            throw new ConfigException(271, "Blob is not a correct PKCS7 structure.");
        }

        ExtensionsMessage signedData = (ExtensionsMessage) parser.contentBuffer.inner;
        int i = 0;
        // Each element of trustFlag becomes a Declaration named by its issuer. entries is appended
        // to and never cleared, so repeated loads accumulate.
        while (i < signedData.trustFlag.size()) {
            Declaration cert = new Declaration();
            cert.type = (CertificateChoice) signedData.trustFlag.get(i);
            cert.name = getIssuerName(cert.type);
            entries.add(cert);
            i++;
        }
        orderChain(entries);
    }

    // Orders the certificates starting at the self-signed one and following the chain;
    // leaves the list as it is when the chain breaks.
    private void orderChain(Vector certs) {
        if (certs.size() <= 1) {
            return;
        } else {
            Vector list = new Vector();
            Vector issuerNames = new Vector();
            Vector subjectNames = new Vector();
            int rootIndex = -1;
            int idx = 0;
            while (idx < certs.size()) {
                Declaration cert = (Declaration) certs.get(idx);
                issuerNames.add(getIssuerName(cert.type));
                subjectNames.add(getSubjectName(cert.type));
                list.add(cert);
                // A certificate whose issuer equals its subject is taken as the root; if several
                // qualify, the last one found wins. Without one, the list stays as it is.
                if (((String) issuerNames.get(idx)).equals((String) subjectNames.get(idx))) {
                    rootIndex = idx;
                }
                idx++;
            }

            int tempIdx;
            Vector reordered;
            String currentName;
            if (rootIndex >= 0) {
                reordered = new Vector();
                reordered.add(list.get(rootIndex));
                // The walk looks for the certificate whose issuer equals the current subject,
                // starting from the subject of the root, which has just been removed.
                currentName = (String) subjectNames.get(rootIndex);
                list.removeElementAt(rootIndex);
                issuerNames.removeElementAt(rootIndex);
                subjectNames.removeElementAt(rootIndex);

                while (list.size() > 0) {
                    tempIdx = issuerNames.indexOf(currentName);
                    if (tempIdx < 0) {
                        return;
                    }
                    currentName = (String) subjectNames.get(tempIdx);
                    reordered.add(list.get(tempIdx));
                    list.removeElementAt(tempIdx);
                    issuerNames.removeElementAt(tempIdx);
                    subjectNames.removeElementAt(tempIdx);
                }

                // Called with entries, so the inherited list itself is refilled in place.
                certs.clear();
                int i = 0;
                while (i < reordered.size()) {
                    certs.add(reordered.get(i));
                    i++;
                }
            }
        }
    }

    @Override
    public ConnectionOptions2 findCertificate(String alias, byte[] data) {
        Declaration match = null;

        int i = 0;
        while (i < entries.size()) {
            Declaration cert = (Declaration) entries.get(i);
            String issuer = getIssuerName(cert.type);

            // "*" sets match on every entry, so it ends on the last entry.
            if (alias.equals("*")) {
                match = cert;
            } else if (StringUtil3.equalsString(issuer, alias)
                    || StringUtil3.equalsString(CertificateKeyUtil.normalizeDistinguishedName(issuer),
                    CertificateKeyUtil.normalizeDistinguishedName(alias))) {
                match = cert;
            } else if (match == null) {
                if (issuer.toLowerCase().indexOf(alias.toLowerCase()) > -1
                        || CertificateKeyUtil.normalizeDistinguishedName(issuer).toLowerCase()
                        .indexOf(CertificateKeyUtil.normalizeDistinguishedName(alias.toLowerCase())) > -1) {
                    match = cert;
                }
            }

            // A byte-for-byte match of data against an entry's encoded certificate overrides any
            // name-based match. It is checked for every entry.
            if (StringUtil3.arraysEqual(data, getEncodedCertificate(cert.type))) {
                match = cert;
            }
            i++;
        }

        ConnectionOptions2 props = new ConnectionOptions2();
        if (match != null) {
            // The inherited alias becomes the matched issuer name, which is also stored as the URL
            // below.
            this.alias = getIssuerName(match.type);
            byte[] encoded = getEncodedCertificate(match.type);
            props.setData(encoded);
            // ConnectionOptions2 fields act as slots. host holds not-before, username not-after,
            // catalog the Declaration name, alias the public key algorithm, charset the serial
            // number, and both encoding and path the signature OID.
            props.setHost(getNotBefore(match.type));
            props.setUsername(getNotAfter(match.type));
            props.setParameters(getExtensions(match.type));
            props.setSubject(getSubjectName(match.type));
            props.setCatalog(match.name);
            props.setAlias(getPublicKeyAlgorithm(match.type));
            props.setCharset(getSerialNumber(match.type));
            props.setEncoding(getSignatureOid(match.type));
            props.setPath(getSignatureOid(match.type));
            props.setUrl(this.alias);
            // Digests cover the encoded certificate bytes: driver gets MD5, the SHA-1 field SHA-1,
            // and label SHA-256.
            props.setDriver(CertificateKeyUtil.computeDigestString("MD5", encoded));
            props.setSha1Fingerprint(CertificateKeyUtil.computeDigestString("SHA1", encoded));
            props.setLabel(CertificateKeyUtil.computeDigestString("SHA256", encoded));
            props.setComment(getVersion(match.type));
            props.setTag(match.value);

            // Taken from props after setData, so encodedCert follows the selected certificate.
            encodedCert = props.getData();
            return props;
        } else {
            // An empty store always ends here, because match stays null.
            throw new ConfigException(272, "Cannot find specified certificate.");
        }
    }

    public static CmsContentParser newSignedData() {
        // The parser starts with no certificates; addCertificate fills trustFlag, the list
        // parseCertificate reads back.
        CmsContentParser parser = new CmsContentParser();
        parser.contentBuffer = new ContentBuffer();
        ExtensionsMessage data = new ExtensionsMessage();
        parser.contentBuffer.inner = data;
        data.keyField.contentType.oidString = "1.2.840.113549.1.7.1";
        data.keyField.contentType.setAllowEmpty(false);
        data.keyField.contentBuffer.setAllowEmpty(false);
        parser.contentType.oidString = "1.2.840.113549.1.7.2";
        return parser;
    }

    public static void addCertificate(CmsContentParser parser, byte[] data) {
        // Creates missing containers itself. A parser with no inner data gets the same inner
        // settings that newSignedData uses.
        if (parser.contentBuffer == null) {
            parser.contentBuffer = new ContentBuffer();
        }

        // Any existing inner content must be an ExtensionsMessage, or this cast throws a
        // ClassCastException.
        ExtensionsMessage signedData = (ExtensionsMessage) parser.contentBuffer.inner;
        if (signedData == null) {
            signedData = new ExtensionsMessage();
            parser.contentBuffer.inner = signedData;
            signedData.keyField.contentType.oidString = "1.2.840.113549.1.7.1";
            signedData.keyField.contentType.setAllowEmpty(false);
            signedData.keyField.contentBuffer.setAllowEmpty(false);
        }
        CertificateChoice cert = new CertificateChoice();
        CertificateStructure sequence = new CertificateStructure();
        // The bytes are decoded into a CertificateStructure before being appended, so the data
        // must already be an encoded certificate.
        sequence.decode(data);
        cert.sequenceChoice = sequence;
        signedData.trustFlag.add(cert);
    }
}
