package GardeZa;

import java.math.BigInteger;
import java.util.Vector;

/**
 * Class for handling signed mime content. Performs the necessary parsing to extract the
 * signature and then computes the digests while streaming through the data and
 * handles base64 or binary style transfer encoding.
 */
class SignedMimeVerifier implements ByteSink3
{
    private ByteHandler verifier = null;
    private ValueParser cmsParser = null;
    /**
     * Bytes the CMS parser has not yet consumed. They are kept here and placed in front of the
     * next chunk in raw (non-multipart) mode.
     */
    private byte[] pending = new byte[0];

    // Fields to hold parsed data
    private byte[] digest = new byte[0];
    private byte[] encodedContent = new byte[0];
    private byte[] boundary = new byte[0];

    private CertificateWrapper signerCertificate = null;
    private Vector certificates = null;
    private HashAlgorithm md5Digest = null;
    private HashAlgorithm sha1Digest = null;
    private HashAlgorithm sha256Digest = null;
    private HashAlgorithm sha384Digest = null;
    private HashAlgorithm sha512Digest = null;
    private HashAlgorithm sha224Digest = null;

    private ByteBuilder lineBuffer = new ByteBuilder();
    private int state = 0;                               // 0 - looking for start boundary
                                                         // 1 - looking for header
                                                         // 2 - building content
                                                         // 3 - looking for header
                                                         // 4 - building body
                                                         // 5 - content parsed, body data discarded

    private Vector extraCertificates = new Vector();

    private boolean firstChunk = true;
    private StreamDecompressor transferDecoder = null;

    /**
     * Number of bytes currently held in chunkBuffer by write(). verify() flushes them as the final
     * block.
     */
    private int bufferedLength = 0;
    private byte[] chunkBuffer = new byte[65536];
    private String digestAlgorithm = "";
    private String capabilities = "";
    private boolean canonical = false;
    private boolean useSignedAttributes = true;

    private boolean verifyIntegrity = true;
    private boolean requirePss = false;
    private String signatureAlgorithm = "";

    private StatusReporter callback = null;

    /**
     * Constructor
     *
     * @param callback The callback that is told the issuer and serial number of the signer once
     *                 they are parsed from the signature.
     * @param verifier The object that receives the signed content as it is parsed.
     * @param certs    A list of certificates to scan looking for the one referenced by the
     * signature.
     * @param contentType Content-Type from the source data.
     * @param useSignedAttributes If <code>true</code>, signatures other than RSASSA-PSS are checked by
     * recovering the signed digest and comparing it directly.
     * @param verifyIntegrity Passed on to the signature check used for the other signatures.
     */
    SignedMimeVerifier(StatusReporter callback, ByteHandler verifier, Vector certs, String contentType, boolean useSignedAttributes, boolean verifyIntegrity)
    {
        this.callback = callback;
        this.verifier = verifier;
        certificates = certs;
        this.useSignedAttributes = useSignedAttributes;
        this.verifyIntegrity = verifyIntegrity;

        cmsParser = new ValueParser(this);

        try
        {
            // Read the header lines from the message
            String[] micAlg = {""};
            String[] bound = {""};
            parseMimeHeaders(contentType, micAlg, bound);

            // A boundary switches feedSignedData to multipart parsing. Without one, the input is
            // treated as a raw CMS stream. The "--" prefix is how the delimiter appears in the
            // body.
            if (bound[0] != null && bound[0].length() > 0)
                boundary = ByteUtil2.toBytes("--" + bound[0]);

            // Only the digest named by micalg is computed; the other fields stay null. A missing
            // or unrecognised micalg computes all six. If the signer then uses a different
            // algorithm than micalg named, its digest is null.
            if (ByteUtil2.equalsIgnoreCase(micAlg[0], "sha1") || ByteUtil2.equalsIgnoreCase(micAlg[0], "sha-1"))
            {
                sha1Digest = CryptoUtils3.createMac("sha1");
            }
            else if (ByteUtil2.equalsIgnoreCase(micAlg[0], "md5"))
            {
                md5Digest = CryptoUtils3.createMac("md5");
            }
            else if (ByteUtil2.equalsIgnoreCase(micAlg[0], "sha-256") || ByteUtil2.equalsIgnoreCase(micAlg[0], "sha256"))
            {
                sha256Digest = CryptoUtils3.createMac("sha-256");
            }
            else if (ByteUtil2.equalsIgnoreCase(micAlg[0], "sha-384") || ByteUtil2.equalsIgnoreCase(micAlg[0], "sha384"))
            {
                sha384Digest = CryptoUtils3.createMac("sha-384");
            }
            else if (ByteUtil2.equalsIgnoreCase(micAlg[0], "sha-512") || ByteUtil2.equalsIgnoreCase(micAlg[0], "sha512"))
            {
                sha512Digest = CryptoUtils3.createMac("sha-512");
            }
            else if (ByteUtil2.equalsIgnoreCase(micAlg[0], "sha-224") || ByteUtil2.equalsIgnoreCase(micAlg[0], "sha224"))
            {
                sha224Digest = CryptoUtils3.createMac("sha-224");
            }
            else
            {
                // Calculate all digests since the message digest algorithm isn't given in mic-alg param
                sha1Digest = CryptoUtils3.createMac("sha1");
                md5Digest = CryptoUtils3.createMac("md5");
                sha256Digest = CryptoUtils3.createMac("sha-256");
                sha384Digest = CryptoUtils3.createMac("sha-384");
                sha512Digest = CryptoUtils3.createMac("sha-512");
                sha224Digest = CryptoUtils3.createMac("sha-224");
            }
        }
        catch (CryptoException3 ex)
        {
            throw new CodedException2(220, ex.getMessage());
        }
    }

    public byte[] getDigest()
    {
        return digest;
    }

    public CertificateWrapper getSignerCertificate()
    {
        return signerCertificate;
    }

    /**
     * Called to replace the set of certificates used to verify the signature.
     *
     * @param certificates Vector containing the new list of certificates.
     */
    public void setCertificates(Vector certificates)
    {
        this.certificates = certificates;
    }

    /**
     * Returns an empty vector or a set of extra certificates that were found when looking for
     * a matching certificate.
     *
     * @return The list of certificates found.
     */
    public Vector getExtraCertificates()
    {
        return extraCertificates;
    }

    /**
     * Returns the digest algorithm used to verify the signature.
     *
     * @return The digest algorithm used for signing.
     */
    public String getDigestAlgorithm()
    {
        return digestAlgorithm;
    }

    /** @return The signature algorithm used to verify the signature. */
    public String getSignatureAlgorithm()
    {
        return signatureAlgorithm;
    }

    /** @return The S/MIME capabilities found in the signed attributes. */
    public String getCapabilities()
    {
        return capabilities;
    }

    /**
     * @param canonical If true, line terminations other than CRLF are fixed for digest
     * calculations and forwarding to data sink.
     */
    public void setCanonical(boolean canonical)
    {
        this.canonical = canonical;
    }

    /**
     * @param requirePss <code>true</code> if signatures not made with RSASSA-PSS are rejected; <code>false</code> otherwise.
     */
    public void setRequirePss(boolean requirePss)
    {
        this.requirePss = requirePss;
    }

    /**
     * Feeds some data into the parser.
     *
     * @param bytes Data to parse.
     * @param offset Starting offset within 'bytes'.
     * @param length Number of bytes to process.
     * @return The number of consumed bytes.
     */
    public int feedSignedData(byte[] bytes, int offset, int length)
    {
        try
        {
            // In multipart mode every path returns 0, because input is held in lineBuffer instead
            // of being reported as consumed. In raw mode the count comes from the CMS parser.
            if (boundary.length > 0)
            {
                int index;
                int end = offset + length;

                // The cases deliberately fall through, so one call can advance several states when
                // the data for each is already buffered. Each case re-appends from offset, which
                // has already been moved to end.
                switch (state)
                {
                    case 0:
                        lineBuffer.append(bytes, offset, end);
                        offset = end;

                        // On a match, the boundary and the CRLF after it are dropped. For example,
                        // a 5-byte "--abc" found at index 10 deletes 17 bytes.
                        index = lineBuffer.indexOf(boundary);

                        if (index < 0)
                            return 0;
                        else
                        {
                            // Found the boundary string, remove leading data
                            lineBuffer.delete(0, index + boundary.length + 2);
                            state = 1;
                            // Continue on to look for the header
                        }
                    case 1:
                        lineBuffer.append(bytes, offset, end);
                        offset = end;

                        index = lineBuffer.indexOf(LineConstants.DOUBLE_CRLF_BYTES);

                        if (index < 0)
                            return 0;
                        else
                        {
                            // Found the double eol string, remove leading data
                            byte[] data = lineBuffer.copyRange(0, index + LineConstants.DOUBLE_CRLF_BYTES.length);
                            lineBuffer.delete(0, index + LineConstants.DOUBLE_CRLF_BYTES.length);
                            // The signed part's own headers, up to and including the blank line,
                            // are part of the digested content and are forwarded to the verifier.
                            updateDigests(data);
                            verifier.handleTrailer(data, 0, data.length, false);
                            state = 2;
                            // Continue on to build the content
                        }
                    case 2:
                        lineBuffer.append(bytes, offset, end);
                        offset = end;

                        index = lineBuffer.indexOf(boundary);

                        if (index < 0)
                        {
                            // Didn't see the end of content yet, so keep the end bytes just
                            // in case the boundary is split between packets.
                            if (lineBuffer.length() > (boundary.length + 2))
                            {
                                // Keeps the last boundary length + 2 bytes unprocessed. A boundary
                                // split across calls is then still found, and the CRLF before it
                                // is never digested. With "--abc" that is 7 bytes held back.
                                int consumed = lineBuffer.length() - (boundary.length + 2);
                                byte[] data = lineBuffer.copyRange(0, consumed);
                                if (canonical)
                                    data = canonicalizeCrlf(data);
                                updateDigests(data);
                                lineBuffer.delete(0, consumed);
                                verifier.handleTrailer(data, 0, data.length, false);
                            }
                            return 0;
                        }
                        else
                        {
                            // If we found the boundary and there is data before the boundary,
                            // take off the trailing CRLF, update digests, and send to the
                            // verifier.
                            if (index > 1)
                            {
                                // The 2 bytes before the boundary are its leading CRLF. They
                                // belong to the delimiter, not to the signed content.
                                byte[] data = lineBuffer.copyRange(0, index - 2);
                                if (canonical)
                                    data = canonicalizeCrlf(data);
                                updateDigests(data);
                                lineBuffer.delete(0, index + boundary.length + 2);
                                verifier.handleTrailer(data, 0, data.length, false);
                            }
                            state = 3;
                            // Continue on to look for the header
                        }
                    case 3:
                        lineBuffer.append(bytes, offset, end);
                        offset = end;

                        index = lineBuffer.indexOf(LineConstants.DOUBLE_CRLF_BYTES);

                        if (index < 0)
                            return 0;
                        else
                        {
                            // 4 is the length of the blank line (CRLF CRLF). These headers of the
                            // signature part are neither digested nor forwarded.
                            lineBuffer.delete(0, index + 4);
                            state = 4;
                            // Continue on to build body
                        }
                    case 4:
                        lineBuffer.append(bytes, offset, end);
                        offset = end;

                        index = lineBuffer.indexOf(boundary);

                        if (index < 0)
                            return 0;
                        else
                        {
                            // The signature part is only collected here. It is never digested;
                            // verify() decodes and parses it.
                            encodedContent = lineBuffer.copyRange(0, index);
                            state = 5;
                            // Continue on to ignore the rest of the message
                        }
                    default:
                        return 0;
                }
            }
            else
            {
                // Chunked transfer encoding is detected only on the very first chunk. Later chunks
                // are decoded only if that first check matched.
                if (firstChunk)
                {
                    if (ChunkedDetector.isChunked(bytes, offset, length))
                        transferDecoder = new StreamDecompressor();

                    firstChunk = false;
                }

                // Decode the data if the stream is chunk encoded
                if (transferDecoder != null)
                {
                    bytes = transferDecoder.decompress(bytes, offset, length);
                    offset = 0;
                    length = bytes.length;
                }

                // The parser always sees the earlier leftovers plus the new data. Whatever it does
                // not consume becomes the new pending buffer.
                byte[] pendingData = new byte[pending.length + length];
                System.arraycopy(pending, 0, pendingData, 0, pending.length);
                System.arraycopy(bytes, offset, pendingData, pending.length, length);
                int used = cmsParser.decode(pendingData, 0);
                pending = new byte[pendingData.length - used];
                System.arraycopy(pendingData, used, pending, 0, pendingData.length - used);
                // This is the count taken from the combined buffer, so it can include bytes
                // supplied in earlier calls.
                return used;
            }
        }
        catch (Exception e)
        {
            // These exceptions are passed on as they are; the rest are wrapped with an error code.

            if (e instanceof EdDSAException)
                throw (EdDSAException) e;
            else if (e instanceof ContentValidationException)
                throw (ContentValidationException) e;
            else if ((e instanceof CodedException2) && ((CodedException2) e).getErrorCode() == 447)
                throw new ProtocolException2(e, 447, "Missing data.");
            else if (e instanceof CodedException2 && ((CodedException2) e).getErrorCode() == 304)
                throw new ProtocolException2(e, 304, CodedException2.messageOf(e));
            else
                throw new ProtocolException2(e, 196, "Signature is not a correct PKCS7 signature.");
        }
    }

    /** Called to verify the signature. */
    public void verify()
    {
        try
        {
            // Remaining buffered content must reach the digests before finalizeDigest runs. It is
            // passed with the final flag set.
            if (bufferedLength > 0)
            {
                updateDigests(chunkBuffer, 0, bufferedLength);
                verifier.handleTrailer(chunkBuffer, 0, bufferedLength, true);
            }

            // In multipart mode the signature bytes were only collected, so they are decoded
            // (base64 or binary) and parsed here.
            if (boundary.length > 0)
            {
                // Determine if data is base64 encoded or binary and decode it
                encodedContent = decodeTransferBytes(encodedContent);
                cmsParser.load(encodedContent);
            }

            // Call verification routine
            VerifyResult res = verifyAnySigner(cmsParser, callback, certificates,
                    extraCertificates, useSignedAttributes, verifyIntegrity, requirePss, finalizeDigest(md5Digest),
                    finalizeDigest(sha1Digest), finalizeDigest(sha256Digest),
                    finalizeDigest(sha384Digest), finalizeDigest(sha512Digest),
                    finalizeDigest(sha224Digest));
            digestAlgorithm = res.digestAlgorithm;
            digest = res.digest;
            signerCertificate = res.certificate;
            capabilities = res.capabilities;
            signatureAlgorithm = res.signatureAlgorithm;
        }
        catch (Exception ex)
        {
            if (ex instanceof CodedException2)
            {
                CodedException2 gsx = (CodedException2) ex;
                throw new ProtocolException2(gsx, gsx.getErrorCode(), gsx.getMessage());
            }
            throw new ProtocolException2(ex, 196, CodedException2.messageOf(ex));
        }
    }

    private static VerifyResult verifyAnySigner(ValueParser cmsParser, StatusReporter callback, Vector certificates,
                                                Vector extraCertificates, boolean useSignedAttributes, boolean verifyIntegrity,
                                                boolean requirePss, byte[] md5, byte[] sha1, byte[] sha256, byte[] sha384,
                                                byte[] sha512, byte[] sha224)
    {
        // The CMS structure must be fully parsed; error 447 reaches callers as "missing data".
        if (!cmsParser.complete)
            throw new ProtocolException2(447, "No more data.");

        if (!(cmsParser.handlers.inner instanceof SignaturePacket))
            throw new ProtocolException2(196, "Signature is not a correct PKCS7 signature.");

        SignaturePacket sd = (SignaturePacket) cmsParser.handlers.inner;

        // At least one signer info is required.
        if (sd.trailerField.size() <= 0)
            throw new ProtocolException2(196, "Message was signed by multiple signers, or none.");

        // Exactly one digestAlgorithms entry is required. Every signer is checked against that
        // single entry.
        if (sd.lengthField.size() != 1)
            throw new ProtocolException2(196, "Signed message contained multiple message digests, or else none.");

        // With more than one signature, the first one that is verified is returned.

        if (sd.trailerField.size() == 1)
            return verifySigner(cmsParser, 0, callback, certificates, extraCertificates, useSignedAttributes, verifyIntegrity, requirePss, md5, sha1, sha256, sha384, sha512, sha224);
        else
        {
            // Signers are tried in order and the first that verifies wins. If all fail, the error
            // of the first signer is thrown, not the last.
            ProtocolException2 firstError = null;

            for (int i = 0; i < sd.trailerField.size(); i++)
            {
                try {
                    return verifySigner(cmsParser, i, callback, certificates, extraCertificates, useSignedAttributes, verifyIntegrity, requirePss, md5, sha1, sha256, sha384, sha512, sha224);
                } catch (ProtocolException2 gsex) {
                    if (i == 0) firstError = gsex;
                }
            }

            throw firstError;
        }
    }

    /**
     * Takes a signature block and verifies it.
     *
     * @param cmsParser     The parser containing the signature.
     * @param signerIndex   The index of the signature to verify.
     * @param callback      The callback to call with the issuer and serial number of the signer.
     * @param certificates  The list of certificates to search for a match with the signer.
     * @param useSignedAttributes If true, signatures other than RSASSA-PSS are checked by recovering
     * the signed digest and comparing it directly.
     * @param verifyIntegrity Passed on to the signature check used for the other signatures.
     * @param md5           The md5 digest.
     * @param sha1          The sha1 digest.
     * @return The certificate used to verify the signature and the message digest used to calculate the
     *          signature with and the actual digest.
     */
    private static VerifyResult verifySigner(ValueParser cmsParser, int signerIndex, StatusReporter callback,
                                             Vector certificates, Vector extraCertificates, boolean useSignedAttributes,
                                             boolean verifyIntegrity, boolean requirePss, byte[] md5, byte[] sha1,
                                             byte[] sha256, byte[] sha384, byte[] sha512, byte[] sha224)
    {
        try
        {
            // Results of this call
            VerifyResult res = new VerifyResult();

            // The signed data
            SignaturePacket sd = (SignaturePacket) cmsParser.handlers.inner;
            // Each signer's digest algorithm must equal the one digestAlgorithms entry, otherwise
            // error 220.
            EmptyCommand digAlgId = (EmptyCommand) sd.lengthField.get(0);
            MetadataRow sinfo = (MetadataRow) sd.trailerField.get(signerIndex);

            // Check to see if the digest algorithms match
            if (!sinfo.digestAlgorithm.tagDecoder.oid.equals(digAlgId.tagDecoder.oid))
                throw new ProtocolException2(220, "Mismatch in message digest algorithm information.");

            res.signatureAlgorithm = OidUtils.signatureNameFromOid(sinfo.signatureAlgorithmId.tagDecoder.oid);
            // For RSASSA-PSS the salt length comes from the algorithm parameters. For any other
            // algorithm it stays -1.
            boolean usePss = sinfo.signatureAlgorithmId.tagDecoder.oid.equals("1.2.840.113549.1.1.10");
            int slt = -1;

            if (usePss)
            {
                PssParamsDecoder pssParams = (PssParamsDecoder) sinfo.signatureAlgorithmId.contentDecoder;
                slt = pssParams.saltLength.value;
            }
            else if (requirePss)
            {
                throw new CodedException2(192, "S/MIME message was not signed with RSASSA-PSS.");
            }

            // Only the listed signature algorithms are accepted
            if (!((sinfo.signatureAlgorithmId.tagDecoder.oid.equals("1.2.840.113549.1.1.1")) ||
                    sinfo.signatureAlgorithmId.tagDecoder.oid.equals("1.2.840.113549.1.1.4") ||
                    sinfo.signatureAlgorithmId.tagDecoder.oid.equals("1.2.840.113549.1.1.5") ||
                    sinfo.signatureAlgorithmId.tagDecoder.oid.equals("1.2.840.113549.1.1.11") ||
                    sinfo.signatureAlgorithmId.tagDecoder.oid.equals("1.2.840.113549.1.1.12") ||
                    sinfo.signatureAlgorithmId.tagDecoder.oid.equals("1.2.840.113549.1.1.13") ||
                    sinfo.signatureAlgorithmId.tagDecoder.oid.equals("1.2.840.113549.1.1.14") ||
                    usePss))
                throw new ProtocolException2(220, "Message digest was encrypted with unknown algorithm.");

            // Extract searching information; the signer is named by issuer and serial number
            IssuerAndSerialNumber signerId = new IssuerAndSerialNumber();
            signerId.load(sinfo.issuerAndSerial.rawEncoding);
            byte[] expectedSerialBytes = signerId.serialNumber.value;
            // BigInteger drops leading zeros, so the hex string is padded back to two characters
            // per byte. For example, bytes 00 1A give "1a", padded to "001a".
            String expectedSerial = (new BigInteger(1, expectedSerialBytes)).toString(16);

            while (expectedSerial.length() < (expectedSerialBytes.length * 2))
                expectedSerial = "0" + expectedSerial;

            byte[] encryptedDigest = sinfo.signatureValue.value;

            Vector rdnSequences = signerId.issuer.name.rdns;
            String fingerprint = "";

            for (int i = 0; i < rdnSequences.size(); i++)
            {
                DnComponent rds = (DnComponent) rdnSequences.get(i);
                Vector atvs = rds.attributes;

                for (int cnt = 0; cnt < atvs.size(); cnt++)
                {
                    SequenceEncoder atv = (SequenceEncoder) atvs.get(cnt);
                    String oid = atv.inner.oid;
                    String text;

                    // Tag 30 is BMPString, which is UTF-16BE. Other string types are converted as
                    // single bytes.
                    if (atv.outer.tag == 30)
                        text = ByteUtil2.decodeString(atv.outer.value, "UTF-16BE");
                    else
                        text = ByteUtil2.bytesToString(atv.outer.value);

                    // Values containing a comma are quoted so the ", " separators stay
                    // unambiguous.
                    if (text.indexOf(",") >= 0)
                        text = "\"" + text + "\"";

                    if (BaseFunction2.oidName(oid) != null)
                        oid = BaseFunction2.oidName(oid);

                    // The fingerprint is compared exactly against getFingerprint() of each
                    // certificate. Any change to this format changes which certificates match.
                    fingerprint += ((fingerprint.length() > 0) ? (", ") : (""))
                            + oid + "=" + text;
                }
            }

            // Alert the callback if it was provided
            if (callback != null)
                callback.reportNotice(fingerprint, expectedSerial);

            // Need to find the matching certificate!
            CertificateWrapper certEntry = null;

            // Selection order: exact issuer and serial match, then the first "*" entry reloaded
            // with this issuer and serial, then the first certificate in the list. The serial
            // check below rejects a fallback that does not match.
            if ((certificates != null) && (certificates.size() > 0))
            {
                // Find the issuer and serial number match to find certificate
                for (int i = 0; i < certificates.size(); i++)
                {
                    certEntry = (CertificateWrapper) certificates.get(i);

                    if (certEntry != null)
                    {
                        // Issuer must match exactly, while the serial comparison ignores hex case.
                        if (certEntry.getFingerprint().equals(fingerprint) &&
                                certEntry.getSerialNumber().toUpperCase().equals(expectedSerial.toUpperCase()))
                            break;
                    }

                    certEntry = null;
                }

                // If none was found then look for an auto-select, and for each auto-select try to match it
                if (certEntry == null)
                {
                    for (int i = 0; i < certificates.size(); i++)
                    {
                        certEntry = (CertificateWrapper) certificates.get(i);

                        if ((certEntry != null) && certEntry.getEntryName().equals("*"))
                        {
                            // If this is an auto-select then reload it with the specified data
                            try {
                                certEntry.reloadEntry(fingerprint, expectedSerial);
                            }
                            catch (Exception ex)
                            {
                                throw new ProtocolException2(201, "The certificate was not found in the specified store. The expected certificate's serial number is: " + expectedSerial + ".");
                            }
                            break;
                        }
                        else
                            certEntry = null;
                    }
                }

                // If none was found then use the first one provided
                if (certEntry == null)
                {
                    // Nothing matched, just use the first one
                    certEntry = (CertificateWrapper) certificates.get(0);
                }
            }

            SequenceCodec cert = null;
            // An empty or null raw certificate counts as none given, and the certificates embedded
            // in the message are searched instead.
            byte[] certData = ((certEntry == null) ? (LineConstants.EMPTY_BYTES) : (certEntry.getRawCertificate()));

            // Use the certificate provided (if any)
            if ((certData != null) && (certData.length != 0))
            {
                // Check that the things that can be checked match up OK
                cert = new SequenceCodec();
                // Only the serial number is compared against the signature here. The issuer is not
                // rechecked.
                cert.load(certData);

                // the serial numbers of the signature and of the certificate should be the same
                if (!bytesEqual(cert.firstStage.statusReader.value, expectedSerialBytes))
                    throw new ProtocolException2(201, "The certificate specified does not match the signature. The expected certificate's serial number is: " + expectedSerial + ".");
            }
            else
            {
                // If there is no certificate specified then search the signed data for the
                // most likely candidate using the serial number

                if (sd.compressField.size() == 0)
                    throw new ProtocolException2(198, "A certificate was not provided, and was not included in the signed message. The expected certificate's serial number is: " + expectedSerial + ".");

                // The first embedded certificate whose serial matches is used. Only certificates
                // that come after it are added to extraCertificates; earlier non-matching ones are
                // dropped.
                for (int i = 0; i < sd.compressField.size(); i++)
                {
                    CertificateChoice2 certChoice = (CertificateChoice2) sd.compressField.get(i);
                    SequenceCodec priCert = null;

                    if (certChoice.certificate != null)
                        priCert = certChoice.certificate;
                    else if (certChoice.extendedCertificate != null)
                    {
                        // The extended certificate's info SEQUENCE holds a version, then the certificate
                        ByteFilter2 info = new ByteFilter2();
                        info.setTag(48);
                        info.decode(certChoice.extendedCertificate.content, 0);
                        priCert = new SequenceCodec();
                        priCert.decode(info.content, new ValueDecoder().decode(info.content, 0));
                    }
                    else
                        throw new ProtocolException2(196, "Signed content contained an empty certificate.");

                    // Don't have a cert yet, see if this one matches
                    if (cert == null)
                    {
                        if (bytesEqual(priCert.firstStage.statusReader.value, expectedSerialBytes))
                        {
                            // A cert has not been found yet so use this as default
                            cert = priCert;
                            certData = cert.getEncoded();
                        }
                    }
                    else
                        extraCertificates.add(new CertificateWrapper(priCert.getEncoded()));
                }

                // If no default has been set then throw an error
                if (cert == null)
                    throw new ProtocolException2(201, "Could not find a certificate matching the signature. The expected certificate's serial number is: " + expectedSerial + ".");
            }

            // The public key parameters from certificate
            PairEncoder param = (PairEncoder) cert.firstStage.publicKeyReader.publicKey;

            byte[] encryptedData = null;

            // The modulus and exponent of the certificate key recover the signed block directly.
            // PSS signatures, or disabled useSignedAttributes, use the full check further down
            // instead.
            if (useSignedAttributes && !usePss)
                encryptedData = ArrayUtils2.decryptBlock(encryptedDigest, param.leftEncoder.value, param.rightEncoder.value);

            // Pick the digest matching the digest algorithm
            if (digAlgId.tagDecoder.oid.equals("1.2.840.113549.2.5"))
            {
                res.digestAlgorithm = "md5";
                res.digest = md5;
            }
            else if (digAlgId.tagDecoder.oid.equals("1.3.14.3.2.26"))
            {
                res.digestAlgorithm = "sha1";
                res.digest = sha1;
            }
            else if (digAlgId.tagDecoder.oid.equals("2.16.840.1.101.3.4.2.1"))
            {
                res.digestAlgorithm = "sha-256";
                res.digest = sha256;
            }
            else if (digAlgId.tagDecoder.oid.equals("2.16.840.1.101.3.4.2.2"))
            {
                res.digestAlgorithm = "sha-384";
                res.digest = sha384;
            }
            else if (digAlgId.tagDecoder.oid.equals("2.16.840.1.101.3.4.2.3"))
            {
                res.digestAlgorithm = "sha-512";
                res.digest = sha512;
            }
            else if (digAlgId.tagDecoder.oid.equals("2.16.840.1.101.3.4.2.4"))
            {
                res.digestAlgorithm = "sha-224";
                res.digest = sha224;
            }


            // res.digest is null when micalg caused the signer's algorithm not to be computed.
            byte[] digest = ByteUtil2.decodeBinary(res.digest);
            ContainerCodec recovered = null;
            byte[] signedDigest = null;

            // Without signed attributes the signature covers the content digest itself. With them
            // it covers a digest of the attributes, computed over their SET OF encoding rather
            // than the tag they carry in the signer info, so only the first byte is replaced.
            if (!sinfo.signedAttributes.present)
                signedDigest = digest;
            else
            {
                // Check that, if attributes were used for the signature, they correspond properly
                // with the digest values
                byte[] authencodedAttributes = sinfo.signedAttributes.getEncoded();

                // Re-tag the attributes as a SET OF
                authencodedAttributes[0] = 0x31;

                // Digest the encoded attributes
                signedDigest = computeAttributesDigest(authencodedAttributes, digAlgId.tagDecoder.oid);

                // Now try to find the MessageDigest
                boolean foundDigest = false;
                for (int cc = 0; cc < sinfo.signedAttributes.size(); cc++)
                {
                    if (((CompositeValueCodec) sinfo.signedAttributes.get(cc)).first.oid.equals("1.2.840.113549.1.9.4"))
                    {
                        BaseCipherElement aseq = ((CompositeValueCodec) sinfo.signedAttributes.get(cc)).second;

                        // The message digest attribute must hold exactly one value, and that value
                        // must equal the computed content digest.
                        if (aseq.size() != 1)
                            throw new ProtocolException2(196, "Could not find Message Digest in authenticatedAttributes.");

                        ByteFilter2 osidigest = aseq.get(0);
                        ByteArrayPacket sinfoDigest = new ByteArrayPacket();
                        sinfoDigest.load(osidigest.getEncoded());

                        // Ok the values should be the same! If not then throw an exception
                        if (!bytesEqual(sinfoDigest.value, digest))
                            throw new ProtocolException2(196, "Message digest mismatch in signature.");
                        else
                            foundDigest = true;
                    }
                    else if (((CompositeValueCodec) sinfo.signedAttributes.get(cc)).first.oid.equals("1.2.840.113549.1.9.15"))
                    {
                        BaseCipherElement aseq = ((CompositeValueCodec) sinfo.signedAttributes.get(cc)).second;
                        if (aseq.size() >= 1)
                        {
                            // Only the first value of the capabilities attribute is read.
                            res.capabilities = collectDistinctNames(aseq.get(0).value);
                        }
                    }
                }

                // When signed attributes are present, a message digest attribute is mandatory.
                if (!foundDigest)
                    throw new ProtocolException2(196, "Unable to find message digest in signature.");
            }

            if (useSignedAttributes && !usePss)
            {
                // We have a digest, let's verify!
                if (!bytesEqual(signedDigest, encryptedData))
                {
                    // The recovered block is accepted either as the bare digest or, failing that,
                    // as a structure whose body holds the digest.
                    recovered = new ContainerCodec();
                    recovered.load(encryptedData);

                    if (!bytesEqual(signedDigest, recovered.bodyCodec.value))
                        throw new ProtocolException2(196, "Signature is not valid!");
                }
            }
            else
            {
                //verify digest
                EncryptedKeyParts p = new EncryptedKeyParts();
                // rightEncoder is the public exponent and leftEncoder the modulus, as also used by
                // decryptBlock above. The same hash name serves as signature hash and PSS mask
                // hash.
                p.publicExponent = param.rightEncoder.value;
                p.modulus = param.leftEncoder.value;
                String sa = OidUtils.hashNameFromOid(digAlgId.tagDecoder.oid);
                if (!CryptoUtils3.verifyFull(p, encryptedDigest, signedDigest, sa, usePss, sa, slt, verifyIntegrity))
                    throw new ProtocolException2(196, "Signature is not valid!");
            }

            // Return the certificate used to verify the signature
            res.certificate = new CertificateWrapper(certData);
            // certData is either the supplied certificate or the embedded one that matched.
            return res;
        }
        catch (Exception e)
        {
            if (e instanceof CodedException2)
            {
                CodedException2 gsex = (CodedException2) e;
                throw new ProtocolException2(gsex, gsex.getErrorCode(), gsex.getMessage());
            }
            throw new ProtocolException2(e, 196, CodedException2.messageOf(e));
        }
    }

    private static String collectDistinctNames(byte[] bytes)
    {
        // Collect the set of distinct names
        Vector algorithms = new Vector();
        byte[] remaining = bytes;
        // Walks concatenated DER elements. It stops at the first element that is not
        // SEQUENCE-tagged or whose stated length runs past the remaining bytes.
        while (remaining.length > 0)
        {
            ByteWriter3 ossc_seq = new ByteWriter3(remaining);
            ossc_seq.readHeader();

            // 16 (0x10) is the SEQUENCE tag number. The header length plus content length must fit
            // in what is left.
            if (((ossc_seq.getTag() & 0x10) == 16) && ((ossc_seq.getPosition() + ossc_seq.length) <= remaining.length))
            {
                byte[] single = new byte[ossc_seq.getPosition() + ossc_seq.length];
                byte[] next = new byte[remaining.length - single.length];
                System.arraycopy(remaining, 0, single, 0, single.length);
                System.arraycopy(remaining, single.length, next, 0, next.length);
                remaining = next;

                ossc_seq = new ByteWriter3(single);
                ossc_seq.trimToElement();

                String oid = ossc_seq.readOidString();
                String oidName = BaseFunction2.oidToName(oid);

                boolean found = false;
                for (int z = 0; z < algorithms.size(); z++)
                {
                    if (algorithms.get(z).equals(oidName))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                    algorithms.add(oidName);
            }
            else
                break;
        }

        // Names are joined with commas and no spaces, in first-seen order, for example "a,b".
        String cc = "";
        for (int z = 0; z < algorithms.size(); z++)
        {
            if (z == 0)
                cc += algorithms.get(z);
            else
                cc += "," + algorithms.get(z);
        }

        return cc;
    }

    /**
     * Content is buffered up to 64 KiB before it reaches the digests and the verifier. If the
     * buffer would overflow, buffer and new data are sent together as one block; for example 60000
     * buffered + 6000 new go out as 66000 bytes.
     */
    public void write(byte[] bytes, int offset, int length)
    {
        // Data is buffered so that the digests and the verifier are fed in larger blocks.
        if ((bufferedLength + length) >= chunkBuffer.length)
        {
            // If we can't buffer the new data because it's over the max, then send out the
            // buffer and the data together
            byte[] packet = new byte[bufferedLength + length];
            System.arraycopy(chunkBuffer, 0, packet, 0, bufferedLength);
            System.arraycopy(bytes, offset, packet, bufferedLength, length);
            updateDigests(packet, 0, packet.length);
            verifier.handleTrailer(packet, 0, packet.length, false);
            bufferedLength = 0;
        }
        else
        {
            // We still have room to buffer data, so just add it and wait for more
            System.arraycopy(bytes, offset, chunkBuffer, bufferedLength, length);
            bufferedLength += length;
        }
    }

    /**
     * Parses the mime headers for the digest algorithm and boundary string.
     *
     * @param mime The mime headers.
     * @param micAlg The mic-alg property in the Content-Type header.
     * @param boundary The boundary property in the Content-Type header.
     */
    private void parseMimeHeaders(String mime, String[] micAlg, String[] boundary) throws CodedException2
    {
        // Both outputs start empty. A parameter that is absent stays empty unless
        // HeaderParam.getValue returns otherwise.
        boundary[0] = "";
        micAlg[0] = "";

        // The first part is all one mime block, collect properties and values
        Vector hdrs = new Vector();
        MimeHeaderParser.parseHeaders(hdrs, mime);

        // Look for the Content-Type header and read its parameters
        for (int j = 0; j < hdrs.size(); j++)
        {
            PrefixedText prop = (PrefixedText) hdrs.elementAt(j);

            if (prop.hasPrefix("Content-Type"))
            {
                // Several Content-Type headers may each supply one of the two parameters. A value
                // already found is never overwritten.
                if (!(micAlg[0].length() > 0 && boundary[0].length() > 0))
                {
                    String ctyp = prop.getText();
                    int index = ctyp.indexOf(';');

                    // Parameters are read only after the first ';'. A ';' at position 0 is
                    // ignored.
                    if (index > 0)
                    {
                        Vector vct = HeaderParam.parse(ctyp.substring(index + 1).trim());
                        if (micAlg[0].length() <= 0)
                            micAlg[0] = HeaderParam.getValue(vct, "micalg");
                        if (boundary[0].length() <= 0)
                            boundary[0] = HeaderParam.getValue(vct, "boundary");
                    }
                }

                if (micAlg[0].length() > 0 && boundary[0].length() > 0)
                    break;
            }
        }
    }

    /**
     * Compares two arrays of bytes for equality.
     *
     * @param a The first array to compare.
     * @param b The second array to compare.
     * @return True if array a and b are equal, false, otherwise.
     */
    public static boolean bytesEqual(byte[] a, byte[] b)
    {
        // Two nulls compare equal; null against non-null is unequal.
        if (a == null && b == null)
            return true;
        if (a == null || b == null)
            return false;

        if (a.length != b.length)
            return false;

        for (int j = 0; j < a.length; j++)
        {
            if (a[j] != b[j])
                return false;
        }

        return true;
    }

    /** Computes the digest of the given data with the algorithm named by the digest OID. */
    private static byte[] computeAttributesDigest(byte[] payload, String digestOid) throws CodedException2
    {
        try
        {
            return MessageDigestHelper.computeDigest(OidUtils.hashNameFromOid(digestOid), payload);
        }
        catch (CryptoException3 e)
        {
            throw new CodedException2(e);
        }
    }

    private static byte[] decodeTransferBytes(byte[] bytes) throws CodedException2
    {
        // Check the first 5000 bytes and look for anything other than base64 characters
        boolean validBase64 = true;

        // Only the first 5000 bytes decide the encoding.
        int len = 5000;

        if (bytes.length < 5000)
            len = bytes.length;

        for (int i = 0; i < len; i++)
        {
            // Any byte outside 43..122 other than space, CR, LF or tab means binary. Java bytes
            // are signed, so values of 128 and above are negative and always fail.
            if (!(((bytes[i] >= 43) || (bytes[i] == 32) || (bytes[i] == 13) || (bytes[i] == 10) ||
                    (bytes[i] == 9)) && bytes[i] <= 122))
            {
                validBase64 = false;
                break;
            }
        }

        if (validBase64)
            return ByteUtil2.decodeText(bytes);
        else
            return ByteUtil2.decodeBinary(bytes);
    }

    /**
     * Updates all of the locally held digest components, with data from the input array.
     *
     * @param data The input byte array of data to digest.
     */
    private void updateDigests(byte[] data)
    {
        updateDigests(data, 0, data.length);
    }
    
    private void updateDigests(byte[] bytes, int offset, int length)
    {
        try
        {
            // Only the digests created in the constructor are updated.
            if (md5Digest != null)
                md5Digest.update(bytes, offset, length, bytes, 0);
            if (sha1Digest != null)
                sha1Digest.update(bytes, offset, length, bytes, 0);
            if (sha256Digest != null)
                sha256Digest.update(bytes, offset, length, bytes, 0);
            if (sha384Digest != null)
                sha384Digest.update(bytes, offset, length, bytes, 0);
            if (sha512Digest != null)
                sha512Digest.update(bytes, offset, length, bytes, 0);
            if (sha224Digest != null)
                sha224Digest.update(bytes, offset, length, bytes, 0);
        }
        catch (Exception e)
        {
            throw new CodedException2(220, "Unable to calculate message digest.");
        }
    }

    private byte[] finalizeDigest(HashAlgorithm cipher)
    {
        // Null marks an algorithm that was not computed.
        if (cipher == null)
            return null;

        try
        {
            // Completes the digest with no further input; getBytes then reads the result.
            cipher.finish(new byte[0], 0, 0);
        }
        catch (Exception e)
        {
            throw new CodedException2(220, "Unable to calculate message digest.");
        }

        return CryptoUtils3.getBytes(cipher);
    }

    private static byte[] canonicalizeCrlf(byte[] data)
    {
        if (data != null && data.length > 0)
        {
            // Fixup just lf and cr,cr,lf variations
            ByteBuilder bb = new ByteBuilder();
            bb.set(data);
            // Replacing LF first turns an existing CRLF into CR CR LF, and the second pass
            // restores it. For example, "a\r\nb" and "a\nb" both end as "a\r\nb". Null or empty
            // input is returned unchanged.
            bb.replaceAll(LineConstants.LF_BYTES, LineConstants.CRLF_BYTES);
            bb.replaceAll(new byte[] {13, 13, 10}, LineConstants.CRLF_BYTES);
            return bb.toByteArray();
        }
        return data;
    }
}
