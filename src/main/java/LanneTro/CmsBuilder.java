/*
 * Turns a data source into a MIME multipart byte stream whose last part is a detached CMS
 * SignedData signature. Reads pull bytes lazily. fillBuffer refills the shared buffer at each step
 * of a small state machine: first the opening boundary line, then the source bytes in chunks, then
 * the signature part and closing boundary, then end of stream. The signature is built from the
 * source's digest once the source is exhausted, so the source must be read to its end first. The
 * static builders assemble the SignedData structure and can be called without the stream.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

public class CmsBuilder extends InputStream {
    private DataSource3 source = null;
    private int hashAlg = 0;
    private boolean binaryEncoding;
    private boolean includeAttributes;
    private boolean includeCerts;
    private boolean usePss;
    private boolean useDirectSign = true;
    private boolean flagH = true;
    private boolean flagI = false;
    /**
     * buffer holds the current chunk and contentLength counts its valid bytes. In the copy stage
     * this can be fewer than buffer.length. bufferPos is the next byte to hand out, and bufferPos
     * >= contentLength means a refill is due.
     */
    private int contentLength = 0;
    private byte[] buffer = null;
    private int bufferPos = 0;
    private String boundary = "";
    /**
     * Steps run 0 (opening boundary), 1 (copy source), 3 (signature part) and 4 (finished). No
     * case handles 4, so a refill there leaves contentLength at 0 and signals end of stream.
     */
    private int state = 0;
    private CertificateRecord signingCert = null;
    private CertificateRecord secondCert = null;

    CmsBuilder(DataSource3 source, String boundary, boolean binaryEncoding, boolean includeAttributes, boolean includeCerts, boolean useDirectSign, int hashAlg, CertificateRecord signingCert, CertificateRecord secondCert, boolean usePss, boolean flagH, boolean flagI) {
        this.source = source;
        // Stored with the leading dashes so it can be written directly as a delimiter line; the
        // closing delimiter appends a further "--".
        this.boundary = "--" + boundary;
        this.binaryEncoding = binaryEncoding;
        this.includeAttributes = includeAttributes;
        this.includeCerts = includeCerts;
        this.useDirectSign = useDirectSign;
        this.hashAlg = hashAlg;
        this.signingCert = signingCert;
        this.secondCert = secondCert;
        this.usePss = usePss;
        this.flagH = flagH;
        this.flagI = flagI;
    }

    @Override
    public int read() throws IOException {
        if (bufferPos >= contentLength) {
            fillBuffer();
            // A refill that yields no bytes only happens once the final state is reached, so -1
            // here is the true end of stream.
            if (contentLength == 0) return -1;
        }
        // Masking returns the byte as 0..255, keeping -1 free to mean end of stream.
        return buffer[bufferPos++] & 0xFF;
    }
    @Override
    public int read(byte[] target) throws IOException {
        return read(target, 0, target.length);
    }
    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        int count = 0;
        // Keeps refilling across stage boundaries until the request is filled, so one call can
        // return the end of the source together with the start of the signature part.
        while ((count < length)) {
            /// Read if we have to.
            if (bufferPos >= contentLength)
                fillBuffer();
            /// EOF?
            if (contentLength <= 0)
                break;
            /// Copy no more than requested or buffered.
            int copySize = Math.min(length - count, contentLength - bufferPos);
            System.arraycopy(buffer, bufferPos, target, offset + count, copySize);
            count += copySize;
            bufferPos += copySize;
        }
        // A zero-length request returns 0 rather than -1, and a partial read before end of stream
        // returns the partial count.
        return (count == 0 && length > 0) ? -1 : count;
    }

    @Override
    public int available() throws IOException {
        // Counts the unread buffered bytes plus what the source reports. It does not count the
        // signature part, which has not been built yet, and a negative sum is clamped to 0.
        int result = contentLength - bufferPos + source.available();
        return (result > 0) ? result : 0;
    }

    @Override
    public void close() throws IOException {
        // Only the source is closed; buffered bytes are simply dropped.
        source.close();
    }

    private void fillBuffer() throws IOException {
        // Resetting both counters first means any state without a case leaves the stream at end of
        // data.
        bufferPos = 0;
        contentLength = 0;
        switch (state) {
            case (0):
                buffer = ByteUtils.toBytes(boundary + "\r\n");
                contentLength = buffer.length;
                state = 1;
                break;
            case (1):
                buffer = new byte[0x10000];
                // Reads up to 64 KB per refill. A result of 0 or -1 is treated as exhaustion and
                // drops into the signature stage, which overwrites contentLength.
                contentLength = source.read(buffer);
                if (contentLength > 0) {
                    break;
                }
                state = 3;
                // Source exhausted: fall through and emit the signature part.
            case (3):
                ByteArrayBuilder byteSink = new ByteArrayBuilder();
                byteSink.append(BaseOptions.CRLF_BYTES);
                byteSink.append(boundary);
                byteSink.append(BaseOptions.CRLF_BYTES);
                byteSink.append("Content-Type: application/pkcs7-signature;  \tname=\"smime.p7s\"\r\n");
                byteSink.append("Content-Disposition: attachment; filename=\"smime.p7s\"\r\n");
                if (binaryEncoding) {
                    byteSink.append("Content-Transfer-Encoding: binary\r\n\r\n");
                } else {
                    byteSink.append("Content-Transfer-Encoding: base64\r\n\r\n");
                }

                byte[] rawData = null;
                // With hashAlg 0 the digest is never fetched and rawData stays null;
                // hashAlgorithmId rejects 0, so sign then throws PgpException 194.
                if (hashAlg != 0)
                    rawData = source.getDigest();
                byte[] encoded = sign(rawData);
                // In binary mode the raw DER bytes are written directly; otherwise they are Base64
                // text.
                byteSink.append(binaryEncoding ? encoded : ByteUtils.encodeBase64(encoded, 0, encoded.length, true));
                byteSink.append(BaseOptions.CRLF_CRLF_BYTES);
                // The trailing "--" marks the closing delimiter, after which no more parts follow.
                byteSink.append(boundary + "--");
                byteSink.append(BaseOptions.CRLF_BYTES);
                buffer = byteSink.toByteArray();
                contentLength = buffer.length;
                // Moving to 4 makes the next refill produce no bytes, which ends the stream.
                state = 4;
                break;
        }
    }

    public byte[] sign(byte[] data) throws PgpException {
        // Passes the stream's stored settings to the static builder, so calling it before the
        // source is exhausted would sign whatever digest is passed in.
        return buildSignedData(data, signingCert, hashAlg, includeAttributes, includeCerts, useDirectSign, secondCert, usePss, flagH, flagI);
    }

    public static byte[] buildSignedData(byte[] content, CertificateRecord signingCert, int hashAlg, boolean includeAttributes, boolean includeCerts, boolean useDirectSign, CertificateRecord secondCert, boolean usePss, boolean flagH, boolean flagI) throws PgpException {
        try {
            // Both certificates are parsed up front, and any parse failure aborts before any
            // signing.
            CertificateData signerCert = parseCertificate(signingCert);
            CertificateData secondCertHolder = (secondCert == null) ? null : parseCertificate(secondCert);
            EmptyJoinOperator algId = hashAlgorithmId(hashAlg);
            SignerInfo signerInfo1 = buildSignerInfo(content, algId, includeAttributes, signerCert, signingCert, usePss, flagH, flagI);
            SignerInfo signerInfo2 = (secondCert == null) ? null : buildSignerInfo(content, algId, includeAttributes, secondCertHolder, secondCert, usePss, flagH, flagI);

            ExtendedHeaderCodec contentInfo = new ExtendedHeaderCodec();
            contentInfo.version.value = 1;
            contentInfo.digestAlgorithms.add(algId);
            // Content type "data" with the content marked absent yields a detached signature; the
            // signed bytes travel in the preceding MIME part.
            contentInfo.content.header.oid = "1.2.840.113549.1.7.1";
            contentInfo.content.contentInfo.next = new NullValueCodec();
            contentInfo.content.contentInfo.setPresent(false);
            if (includeCerts) {
                ExtendedCertificateSet certSet = new ExtendedCertificateSet();
                addCertificates(certSet, signingCert, signerCert, useDirectSign);
                if (secondCert != null) {
                    addCertificates(certSet, secondCert, secondCertHolder, useDirectSign);
                }
                contentInfo.certificates = certSet;
            }
            // When includeCerts is false, the certificates field is only marked absent.
            contentInfo.certificates.setPresent(includeCerts);
            contentInfo.signerInfos.add(signerInfo1);
            if (secondCert != null)
                contentInfo.signerInfos.add(signerInfo2);
            SignedDataParser signedData = new SignedDataParser();
            // Outer ContentInfo with the signedData type wrapping the structure above.
            signedData.header.oid = "1.2.840.113549.1.7.2";
            signedData.contentInfo.next = contentInfo;
            return signedData.encode();
        } catch (Exception e) {
            // PgpExceptions from helpers keep their own codes; anything else is wrapped under code
            // 220.
            if (e instanceof PgpException)
                throw (PgpException) e;
            throw new PgpException(220, "Unable to prepare signature: " + PgpException.describe(e));
        }
    }

    public static SignerInfo buildSignerInfo(byte[] content, EmptyJoinOperator algId, boolean includeAttributes, CertificateData signerCert, CertificateRecord signingCert, boolean usePss, boolean flagH, boolean flagI) {
        SignerInfo signerInfo = new SignerInfo();
        if (includeAttributes) {
            signerInfo.firstTagHolder.setPresent(true);
            BagAttribute attr1 = new BagAttribute();
            attr1.attrType.oid = "1.2.840.113549.1.9.3";
            ObjectIdentifierType contentTypeValue = new ObjectIdentifierType();
            contentTypeValue.oid = "1.2.840.113549.1.7.1";
            attr1.attrValues.add(contentTypeValue);
            signerInfo.firstTagHolder.add(attr1);
            BagAttribute attr2 = new BagAttribute();
            attr2.attrType.oid = "1.2.840.113549.1.9.5";
            AsnUtcTime signingTime = new AsnUtcTime();
            signingTime.refresh();
            attr2.attrValues.add(signingTime);
            signerInfo.firstTagHolder.add(attr2);
            BagAttribute attr3 = new BagAttribute();
            attr3.attrType.oid = "1.2.840.113549.1.9.4";
            OctetStringField digestValue = new OctetStringField();
            // The messageDigest attribute carries the caller's digest, so the signature covers the
            // attributes rather than the content directly.
            digestValue.value = content;
            attr3.attrValues.add(digestValue);
            signerInfo.firstTagHolder.add(attr3);
            byte[] encodedAttrs = signerInfo.firstTagHolder.encode();
            // The signed attributes are hashed with a SET tag rather than their implicit tag.
            encodedAttrs[0] = 0x31;
            // From here on content is the digest of the encoded attributes. For example, with the
            // SHA-256 OID, a 32-byte digest of the SET-tagged attributes replaces the message
            // digest.
            content = computeDigest(encodedAttrs, algId.algorithmOid.oid);
        }
        byte[] signature;
        int pssBits = -1;
        // This path is taken only when flagH is set and flagI is clear; every other combination
        // goes through CryptoUtils3.sign.
        if (flagH && !flagI) {
            byte[] contentBytes = content;
            if (usePss) {
                // When usePss is set, the digest is wrapped in a DigestInfo sequence with the hash
                // OID before RSA is applied with the private exponent.
                DigestInfoSequence encapsulated = new DigestInfoSequence();
                encapsulated.digestAlgorithm.algorithmOid = algId.algorithmOid;
                encapsulated.digest.value = content;
                contentBytes = encapsulated.encode();
            }
            signature = RsaEngine.encrypt(contentBytes, signingCert.getModulus(), signingCert.getPrivateExponent(), true);
        } else {
            RsaKey3 signerParams = new RsaKey3();
            signerParams.modulus = signingCert.getModulus();
            signerParams.privateExponent = signingCert.getPrivateExponent();
            try {
                String digestName = HashOidMapper.hashOidToName(algId.algorithmOid.oid);
                // pssBits stays -1 here, and the same value is later written into the algorithm
                // parameters.
                signature = CryptoUtils3.sign(signerParams, content, digestName, flagI, digestName, pssBits, false, usePss);
            } catch (CryptoException2 e) {
                throw new PgpException(e, 220, "Unable to sign data");
            }
        }
        signerInfo.firstCodec.value = 1;
        // The signer is identified by the issuer and serial number of the parsed certificate,
        // matching version 1.
        signerInfo.secondCodec.issuer = signerCert.tbsCertificate.issuer;
        signerInfo.secondCodec.serialNumber = signerCert.tbsCertificate.serialNumber;
        signerInfo.thirdCodec = algId;
        if (flagI) {
            // With flagI the signature algorithm is recorded as RSASSA-PSS, with parameters built
            // from the hash OID; otherwise it is plain rsaEncryption.
            signerInfo.fourthCodec.algorithmOid.oid = "1.2.840.113549.1.1.10";
            PbeParameters params = new PbeParameters(algId.algorithmOid.oid, algId.algorithmOid.oid, pssBits);
            signerInfo.fourthCodec.parameters = params;
        } else {
            signerInfo.fourthCodec.algorithmOid.oid = "1.2.840.113549.1.1.1";
        }
        signerInfo.fifthCodec.value = signature;
        return signerInfo;
    }

    public static EmptyJoinOperator hashAlgorithmId(int hashAlg) {
        EmptyJoinOperator algId = new EmptyJoinOperator();
        // The codes map to OIDs that computeDigest names as follows: 1 sha1, 2 md5, 3 sha-224, 4
        // sha-256, 5 sha-384 and 6 sha-512. Any other value, including 0, throws.
        if (hashAlg == 1)
            algId.algorithmOid.oid = "1.3.14.3.2.26";
        else if (hashAlg == 2)
            algId.algorithmOid.oid = "1.2.840.113549.2.5";
        else if (hashAlg == 4)
            algId.algorithmOid.oid = "2.16.840.1.101.3.4.2.1";
        else if (hashAlg == 5)
            algId.algorithmOid.oid = "2.16.840.1.101.3.4.2.2";
        else if (hashAlg == 6)
            algId.algorithmOid.oid = "2.16.840.1.101.3.4.2.3";
        else if (hashAlg == 3)
            algId.algorithmOid.oid = "2.16.840.1.101.3.4.2.4";
        else
            throw new PgpException(194, "Unrecognized hash algorithm.");
        return algId;
    }

    public static CertificateData parseCertificate(CertificateRecord signingCert) {
        CertificateData certHolder = new CertificateData();
        try {
            certHolder.decode(signingCert.getRawCertificate());
        } catch (Exception e) {
            // The error message includes the record's issuer and serial number so the failing
            // certificate can be identified.
            throw new PgpException(10280, "Unable to parse certificate.(Issuer=" + signingCert.getIssuer() + ", SerialNum=" + signingCert.getSerialNumber() + ")");
        }
        return certHolder;
    }

    public static void addCertificates(ExtendedCertificateSet certSet, CertificateRecord signingCert, CertificateData holder, boolean includeChain) {
        CertificateEntry certEntry = new CertificateEntry();
        certEntry.certificate = holder;
        certSet.add(certEntry);
        CertificateRecord[] chain = (includeChain) ? signingCert.getChain() : null;
        if (chain != null) {
            // The loop starts at 1, so chain[0] is never parsed or added. For example, a chain of
            // three adds the holder plus chain[1] and chain[2].
            for (int i = 1; i < chain.length; i++) {
                certEntry = new CertificateEntry();
                certEntry.certificate = parseCertificate(chain[i]);
                certSet.add(certEntry);
            }
        }
    }

    private static byte[] computeDigest(byte[] data, String oid) throws PgpException {
        String hashName;
        // This is the reverse of hashAlgorithmId. An OID outside these six throws code 220 before
        // any hashing.
        if (oid.equals("1.2.840.113549.2.5")) hashName = "md5";
        else if (oid.equals("1.3.14.3.2.26")) hashName = "sha1";
        else if (oid.equals("2.16.840.1.101.3.4.2.1")) hashName = "sha-256";
        else if (oid.equals("2.16.840.1.101.3.4.2.2")) hashName = "sha-384";
        else if (oid.equals("2.16.840.1.101.3.4.2.3")) hashName = "sha-512";
        else if (oid.equals("2.16.840.1.101.3.4.2.4")) hashName = "sha-224";
        else
            throw new PgpException(220, "Unable to compute message digest.");
        try {
            return HashDigest.digest(hashName, data);
        } catch (CryptoException2 e) {
            throw new PgpException(e);
        }
    }
}
