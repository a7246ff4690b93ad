/*
 * Unwraps a MIME or S/MIME message layer by layer and writes the innermost content to an output
 * stream. processMessage reads the body in chunks and hands them either to an EnvelopedDecryptor
 * or to write. Data then moves through write, writeFinal, writeSync and writeFlush. Each of these
 * may start a stage (outer decompression, signature verification, inner decompression) when the
 * current mimeHeaders text names that layer, and holds data back until bufferHeaders has stripped
 * the next set of headers. mimeHeaders and the decryptDone, decompressDone and verifyDone flags
 * are shared by these methods, and the flags only go from false to true because nothing in the
 * class clears them. After input ends, processMessage finishes the stages, copies their results
 * into fields read by the getters, and flushes the output.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Vector;

/**
 * Each stage object it creates (decryptor, decompressor, verifier) receives this instance as a
 * constructor argument.
 */
class Detector extends MimeBase2 implements ByteSink2 {
    public static final byte[] COLON_BYTES = {0x3A};

    /**
     * When false, enveloped and signed layers are recognized only through setDecrypting and
     * setSignatureSeen; detection of compressed-data does not look at this flag.
     */
    private boolean mimeFormat = false;
    /**
     * Chooses the digester in initDigest: 1 sha1, 2 md5, 3 sha-224, 4 sha-256, 5 sha-384, 6
     * sha-512; any other value creates none, so no local digest is computed.
     */
    private int digestAlgorithm = 0;
    /**
     * Set when a compressed-data layer is found; bufferHeaders and markStageDone read it together
     * with inVerifyPhase to tell outer from inner decompression.
     */
    private boolean compressed = false;
    /**
     * False when the compressed layer is found in write, outside any signature, and true when it
     * is found in writeSync, inside the signed content; it selects which of the two decompressor
     * call sites feeds inflateChunk.
     */
    private boolean inVerifyPhase = false;
    private boolean saveToFile = true;
    private boolean decrypting = false;
    /**
     * The stage flags are set by markStageDone once that stage's headers have been stripped;
     * decompressDone serves both the outer and the inner compressed layer.
     */
    private boolean decompressDone = false;
    private boolean decryptDone = false;
    private boolean verifyDone = false;
    private boolean headersWritten = false;
    private boolean verifyIntegrity = true;
    private boolean outputPending = false;
    private boolean encryptionRequired = false;
    private boolean signatureRequired = false;
    private boolean signatureSeen = false;

    private boolean requireMatch = true;

    private boolean signatureValid = false;

    /**
     * Holds the verifier's digest when a signature was seen, otherwise the local digester's result
     * from finishDigest.
     */
    private byte[] digestBytes = new byte[0];
    private String rawMessage = "";
    /**
     * mimeBeforeDecompress, mimeBeforeDecrypt and signedMime keep each layer's headers from before
     * mimeHeaders is cleared for the next layer.
     */
    private String mimeBeforeDecompress = "";
    private String mimeHeaders = "";
    private String mimeBeforeDecrypt = "";
    private String decryptorName = "";
    private String decryptorCert = "";
    private String outputFileName = "";
    private String recipientCert = "";
    private String recipientCertFile = "";
    private String signerInfo = "";
    private String signerName = "";
    private String signedMime = "";
    private String innerContentType = "";

    /**
     * Collects header bytes across calls until bufferHeaders finds the end of a header block; it
     * is reset to null once a stage's headers are taken.
     */
    private ByteArrayBuffer2 headerBuffer = null;
    private OutputStream output = null;
    private CertificateRecord decryptCert = null;
    private Vector certificates = null;
    private CertificateRecord rolloverCert = null;
    private Vector signers = null;
    private HashDigest digester = null;
    private EnvelopedDecryptor decryptor = null;
    private DecompressingWriter decompressor = null;
    private SmimeSignatureVerifier verifier = null;
    private boolean firstChunk = true;
    private Base64Encoder base64Decoder = null;

    private boolean checkCrl = false;

    private boolean strictChecks = true;

    private boolean ignoreExpiry = false;

    private boolean ignoreCrl = false;

    private boolean validateChain = true;

    private TraceSink debugLogger = null;
    private int partIndex = 0;
    private PartHandler context = null;

    /**
     * Same as the full constructor with mimeFormat, encryptionRequired and signatureRequired all
     * false.
     */
    Detector(PartHandler context, Object parent, OutputStream output) {
        this(context, parent, output, false, false, false);
    }

    /**
     * mimeFormat turns on header-based detection of enveloped and signed layers. The two required
     * flags make processMessage and writeFinal throw error 773 when that layer is absent.
     */
    Detector(
            PartHandler context,
            Object owner,
            OutputStream output,
            boolean mimeFormat,
            boolean encryptionRequired,
            boolean signatureRequired) {
        super(owner);

        this.context = context;
        this.output = output;
        this.mimeFormat = mimeFormat;
        this.encryptionRequired = encryptionRequired;
        this.signatureRequired = signatureRequired;
    }

    public void setDecryptCert(CertificateRecord decryptCert) {
        this.decryptCert = decryptCert;
    }

    public void setRolloverCert(CertificateRecord rolloverCert) {
        this.rolloverCert = rolloverCert;
    }

    public void setDecrypting(boolean decrypting) {
        this.decrypting = decrypting;
    }

    public String getDecryptorName() {
        return decryptorName;
    }

    public String getDecryptorCert() {
        return decryptorCert;
    }

    public String getMimeHeaders() {
        return mimeHeaders;
    }

    public void setVerifyIntegrity(boolean verifyIntegrity) {
        this.verifyIntegrity = verifyIntegrity;
    }

    public void setRecipientCert(String recipientCert) {
        this.recipientCert = recipientCert;
    }

    public void setRecipientCertFile(String recipientCertFile) {
        this.recipientCertFile = recipientCertFile;
    }

    public String getInnerContentType() {
        return innerContentType;
    }

    public void setSignatureSeen(boolean signatureSeen) {
        this.signatureSeen = signatureSeen;
    }

    /**
     * Null until a signed layer has created the verifier.
     */
    public CertificateRecord getSignerCert() {
        return verifier != null ? verifier.getSigner() : null;
    }

    /**
     * Also forwards the list to a verifier that already exists; a verifier created later reads
     * this field when it is constructed.
     */
    public void setCertificates(Vector certificates) {
        this.certificates = certificates;
        if (verifier != null) {
            verifier.setCertificates(certificates);
        }
    }

    /**
     * Null until processMessage has finished a verifier.
     */
    public Vector getSigners() {
        return signers;
    }

    public void setStrictChecks(boolean strictChecks) {
        this.strictChecks = strictChecks;
    }

    public void setIgnoreExpiry(boolean ignoreExpiry) {
        this.ignoreExpiry = ignoreExpiry;
    }

    public void setIgnoreCrl(boolean ignoreCrl) {
        this.ignoreCrl = ignoreCrl;
    }

    public void setValidateChain(boolean validateChain) {
        this.validateChain = validateChain;
    }

    public void setRequireMatch(boolean requireMatch) {
        this.requireMatch = requireMatch;
    }

    /**
     * Set from the decryptor after decryption finishes; it stays false for unencrypted input.
     */
    public boolean getSignatureValid() {
        return signatureValid;
    }

    /**
     * Runs one message: headers are the outer MIME headers and is the body. Detection and setup
     * come first, then the read loop, then each stage is finished and its results are copied into
     * fields. Any IOException raised in the loop or the finishing steps is rethrown as an
     * EncodingException.
     */
    public void processMessage(String headers, InputStream is) {
        rawMessage = headers;
        mimeHeaders = headers;
        int count = 0;
        // Input is read in chunks of up to 0x40000 = 262144 bytes (256 KiB).
        byte[] buffer = new byte[0x40000];
        writeDebugText(".input", "==Headers==\r\n" + headers);
        // Decryption starts if setDecrypting(true) was called, or, with mimeFormat on, if the
        // headers contain both application/pkcs7-mime and enveloped-data, compared
        // case-insensitively.
        if (decrypting ||
                (mimeFormat &&
                        mimeHeaders.toLowerCase().indexOf("application/pkcs7-mime") != -1 &&
                        mimeHeaders.toLowerCase().indexOf("enveloped-data") != -1)) {
            mimeBeforeDecrypt = mimeHeaders;
            decrypting = true;
            // The decryptor is built with this instance and the configured certificates; a
            // rollover certificate, when set, is added as an extra recipient.
            decryptor = new EnvelopedDecryptor(context, this, decryptCert, recipientCert, recipientCertFile, strictChecks);
            decryptor.setAllowPKCS15(requireMatch);
            decryptor.setRequireOAEP(ignoreExpiry);
            if (rolloverCert != null) {
                decryptor.addRecipient(rolloverCert);
            }
            writeDebugText(
                    ".input",
                    "==Decryptor==\r\n" +
                            "   Cert         : " +
                            ((decryptCert == null) ?
                                    "Null" :
                                    "Issuer(" + decryptCert.getSignatureAlgorithm() + ") SeriNum(" + decryptCert.getKeyFormat() + ") Subject(" + decryptCert.getCertAlias() + ")") +
                            "\r\n" +
                            "   RecipientCert: " +
                            recipientCert +
                            "\r\n" +
                            "   RecipCertFile: " +
                            recipientCertFile +
                            "\r\n" +
                            "   RolloverCert : " +
                            ((rolloverCert == null) ?
                                    "Null" :
                                    "Issuer(" + rolloverCert.getSignatureAlgorithm() + ") SeriNum(" + rolloverCert.getKeyFormat() + ") Subject(" + rolloverCert.getCertAlias() + ")"));
            // Cleared so that later detection tests look only at headers found inside the
            // decrypted content, not at the enveloped-data headers.
            mimeHeaders = "";
            // Starts a fresh digester for the decrypted content if digestAlgorithm selects one.
            initDigest();
        } else if (encryptionRequired) {
            throw new EncodingException(773, "Encryption was expected, and an unencrypted message was received.");
        }
        writeDebugText(".input", "\r\n\r\n==Input Content==\r\n");
        try {
            // A read returning 0 or -1 ends the loop; while a decryptor exists, every chunk goes
            // to it instead of write.
            while ((count = is.read(buffer)) > 0) {
                writeDebugBytes(".input", buffer, 0, count);
                writeDebugText(".debug", "\r\n===Read " + count + " bytes===\r\n");
                writeDebugBytes(".debug", buffer, 0, count);
                if (decryptor != null) {
                    decryptor.feedHeader(buffer, 0, count);
                } else {
                    write(buffer, 0, count, false);
                }
                waitMillis(0);
            }
            // These values are copied only after finish, so until processMessage completes the
            // getters return their initial values.
            if (decryptor != null) {
                writeDebugText(".debug", "\r\n===Start decryptor.finish()===\r\n");
                decryptor.finish();
                writeDebugText(".debug", "\r\n===End decryptor.finish()===\r\n");
                decryptorName = decryptor.getEncryptionAlgorithm();
                decryptorCert = decryptor.getKeyEncryptionAlgorithm();
                signatureValid = decryptor.wasPKCS15Used();
            }

            // Only one decompressor exists. inVerifyPhase decides whether it is finished before
            // the verifier (outer layer) or after it (inner layer), so stages finish in the order
            // data passes through them.
            if (!inVerifyPhase && decompressor != null) {
                decompressor.finish();
            }

            // The verifier's results replace signers, digestBytes and the other signature fields.
            if (verifier != null) {
                verifier.finish();
                signerInfo = verifier.getDigestAlgorithm();
                signers = verifier.getExtraCerts();
                digestBytes = verifier.getDigest();
                innerContentType = verifier.getCapabilities();
                signerName = verifier.getSignatureAlgorithm();
            }

            if (inVerifyPhase && decompressor != null) {
                decompressor.finish();
            }

            // A local digest is finished only for unsigned content, so it never overwrites the
            // verifier's digest.
            if (!signatureSeen) {
                finishDigest();
            }

            throwPendingErrors();

            // Flush failures become error 304, the same code writeFlush uses for write failures.
            if (output != null) {
                try {
                    output.flush();
                } catch (IOException ex1) {
                    throw new EncodingException(304, "Error writing data (" + EncodingException.describe(ex1, true) + ").");
                }
            }
        } catch (IOException ex) {
            // Timeouts get a Connection Timeout prefix: the message Read timed out gives
            // "Connection Timeout: Read timed out", and an empty message gives "Connection
            // Timeout.". Other IOExceptions keep their message, or their toString text when the
            // message is empty.
            if (ex instanceof SocketTimeoutException) {
                String s = "Connection Timeout";
                if (!ByteUtils.isEmpty(ex.getMessage())) {
                    s += ": " + ex.getMessage();
                } else {
                    s += ".";
                }
                throw new EncodingException(ex, s);
            }
            if (!ByteUtils.isEmpty(ex.getMessage())) {
                throw new EncodingException(ex);
            } else {
                throw new EncodingException(ex, ex.toString());
            }
        }
    }

    /**
     * First link of the stage chain. While decrypting, it strips the decrypted content's headers;
     * it may then start an outer decompressor, and it passes data either to that decompressor or
     * to writeFinal.
     */
    public void write(byte[] buf, int ofs, int len, boolean flush) {
        if (decryptor != null) {
            writeDebugBytes(".decrypt", buf, ofs, len);
        }

        // Until the decrypted headers are complete, bufferHeaders returns an empty array and the
        // chunk is held. The call that completes them continues with only the bytes after the
        // blank line.
        if (decrypting && !decryptDone) {
            buf = bufferHeaders(buf, ofs, len, flush);
            ofs = 0;
            len = buf.length;
            if (!decryptDone) return;
        }

        // An outer compressed layer is recognized only before any verifier exists; its headers are
        // saved and cleared, and a fresh digester is started.
        if (decompressor == null &&
                verifier == null &&
                mimeHeaders.toLowerCase().indexOf("application/pkcs7-mime") != -1 &&
                mimeHeaders.toLowerCase().indexOf("compressed-data") != -1) {
            mimeBeforeDecompress = mimeHeaders;
            compressed = true;
            inVerifyPhase = false;
            decompressor = new DecompressingWriter(this, mimeHeaders, inVerifyPhase);
            mimeHeaders = "";
            initDigest();
        }

        if (!inVerifyPhase && decompressor != null) {
            decompressor.inflateChunk(buf, ofs, len);
        } else {
            writeFinal(buf, ofs, len, flush);
        }
    }

    /**
     * Second link: strips the headers inside an outer compressed layer, then detects a signed
     * layer and routes data to the verifier or on to writeSync.
     */
    public void writeFinal(byte[] buf, int ofs, int len, boolean flush) {
        if (!inVerifyPhase && decompressor != null) {
            writeDebugBytes(".decompress", buf, ofs, len);
        }

        // This header strip applies only to outer decompression, the case where inVerifyPhase is
        // false.
        if (compressed && !inVerifyPhase && !decompressDone) {
            buf = bufferHeaders(buf, ofs, len, flush);
            ofs = 0;
            len = buf.length;
            if (!decompressDone) return;
        }

        if (verifier == null) {
            // A signature counts as present if setSignatureSeen(true) was called, or, with
            // mimeFormat on, if the headers mention multipart/signed or signed-data.
            if (signatureSeen || (mimeFormat &&
                    (mimeHeaders.toLowerCase().indexOf("multipart/signed") != -1 ||
                            mimeHeaders.toLowerCase().indexOf("signed-data") != -1))) {
                signedMime = mimeHeaders;
                signatureSeen = true;
                verifier = new SmimeSignatureVerifier(context, this, certificates, mimeHeaders, strictChecks, validateChain);
                verifier.setCanonicalize(checkCrl);
                verifier.setStrict(ignoreCrl);
                mimeHeaders = "";
            } else if (signatureRequired) {
                // When signatureRequired is set, the first chunk that reaches here without a
                // signed layer ends processing.
                throw new EncodingException(773, "A signature was expected and not provided.");
            }
        }

        if (verifier != null) {
            verifier.consume(buf, ofs, len);
        } else {
            writeSync(buf, ofs, len, flush);
        }
    }

    /**
     * Third link: strips the headers of the signed content, may start an inner decompressor, and
     * forwards data to it or to writeFlush.
     */
    public void writeSync(byte[] buf, int ofs, int len, boolean flush) {
        if (verifier != null) {
            writeDebugBytes(".verify", buf, ofs, len);
        }

        // Once a signature is seen, the call that completes the signed content's headers sets
        // verifyDone through markStageDone.
        if (signatureSeen && !verifyDone) {
            buf = bufferHeaders(buf, ofs, len, flush);
            ofs = 0;
            len = buf.length;
            if (!verifyDone) return;
        }

        // Compressed data inside the signature is recognized only once a verifier exists and no
        // decompressor has been started; inVerifyPhase true makes writeSync, not write, feed this
        // decompressor.
        if (decompressor == null &&
                verifier != null &&
                mimeHeaders.toLowerCase().indexOf("application/pkcs7-mime") != -1 &&
                mimeHeaders.toLowerCase().indexOf("compressed-data") != -1) {
            mimeBeforeDecompress = mimeHeaders;
            compressed = true;
            inVerifyPhase = true;
            decompressor = new DecompressingWriter(this, mimeHeaders, inVerifyPhase);
            mimeHeaders = "";
            initDigest();
        }

        if (inVerifyPhase && decompressor != null) {
            decompressor.inflateChunk(buf, ofs, len);
        } else {
            writeFlush(buf, ofs, len, flush);
        }
    }

    /**
     * Last link: strips the headers of an inner compressed layer, updates the local digest,
     * decodes base64 when the headers call for it, and writes to output.
     */
    public void writeFlush(byte[] buf, int ofs, int len, boolean flush) {
        if (inVerifyPhase && decompressor != null) {
            writeDebugBytes(".decompress", buf, ofs, len);
        }

        // In the verify phase this strip runs until decompressDone is set; markStageDone reaches
        // its last branch for it because verifyDone is already true.
        if (inVerifyPhase && !decompressDone) {
            buf = bufferHeaders(buf, ofs, len, flush);
            ofs = 0;
            len = buf.length;
            if (!decompressDone) return;
        }

        // The digest takes the current headers plus a blank line once, then every body byte before
        // base64 decoding. For example, the headers Content-Type: text/plain add 24 + 4 = 28 bytes
        // first. Signed content is skipped, since the verifier supplies digestBytes.
        if (!signatureSeen && digestAlgorithm != 0) {
            if (!headersWritten) {
                updateDigest(ByteUtils.toBytes(mimeHeaders + "\r\n" + "\r\n"));
                headersWritten = true;
            }
            buf = ByteUtils.copyRange(buf, ofs, len);
            ofs = 0;
            len = buf.length;
            updateDigestRange(buf, ofs, len);
        }

        // The base64 choice is made once, from the headers in effect when the first chunk arrives.
        if (firstChunk) {
            // Both words need only appear anywhere in the headers, compared case-insensitively,
            // not as a matched name and value.
            if (mimeHeaders.toLowerCase().indexOf("content-transfer-encoding") != -1 &&
                    mimeHeaders.toLowerCase().indexOf("base64") != -1) {
                base64Decoder = new Base64Encoder();
            }
            firstChunk = false;
        }

        if (base64Decoder != null) {
            // The decoder object persists across chunks, and buf is replaced by its decoded bytes.
            buf = base64Decoder.decode(buf, ofs, len);
            ofs = 0;
            len = buf.length;
        }

        // Replaces output with a MimePartWriter built from the current headers, the raw outer
        // headers and the old output stream, teeing to the logger's .dat key when a logger is set;
        // the flag is cleared first so this happens once.
        if (outputPending) {
            outputPending = false;
            TeeOutputStream teeOS = null;
            if (debugLogger != null) {
                teeOS = new TeeOutputStream(null, debugLogger, ".dat");
            }
            output = new MimePartWriter(outputFileName, mimeHeaders,
                    saveToFile, teeOS, output, context, rawMessage, partIndex);
        }

        try {
            output.write(buf, ofs, len);
        } catch (IOException ex) {
            throw new EncodingException(304, "Error writing data (" + EncodingException.describe(ex, true) + ").");
        }
    }

    // Initialize the appropriate digester.
    private void initDigest() throws EncodingException {
        // Each call replaces any earlier digester when the value matches, so the digest restarts
        // at the newest detected layer. md5 (2) is skipped when MimeConstants.useFipsCompliantApi
        // is set, leaving the old digester or none.
        try {
            if (digestAlgorithm == 2 &&
                    !MimeConstants.useFipsCompliantApi) {
                digester = new HashDigest("md5");
            }

            if (digestAlgorithm == 1) {
                digester = new HashDigest("sha1");
            }

            if (digestAlgorithm == 4) {
                digester = new HashDigest("sha-256");
            }

            if (digestAlgorithm == 5) {
                digester = new HashDigest("sha-384");
            }

            if (digestAlgorithm == 6) {
                digester = new HashDigest("sha-512");
            }

            if (digestAlgorithm == 3) {
                digester = new HashDigest("sha-224");
            }

            if (digester != null) {
                digester.reset();
            }
        } catch (Exception ex) {
            // Any failure while creating or resetting the digester is reported as error 220.
            throw new EncodingException(220, "Unknown crypto error: " + EncodingException.describe(ex));
        }
    } // initDigest()

    /**
     * Both update helpers and finishDigest do nothing while digester is null, so digestBytes keeps
     * its earlier value.
     */
    private void updateDigest(byte[] buf) throws EncodingException {
        if (digester != null) {
            digester.update(buf);
        }
    } // updateDigest()

    private void updateDigestRange(byte[] buf, int ofs, int len) throws EncodingException {
        if (digester != null) {
            digester.update(buf, ofs, len);
        }
    } // updateDigestRange()

    private void finishDigest() throws EncodingException {
        if (digester != null) {
            digestBytes = digester.doFinal();
        }
    } // finishDigest()

    /**
     * Pure 7-bit input is decoded as Latin-1. Otherwise UTF-8 is used only when decoding and
     * re-encoding gives back the exact bytes: C3 A9 round-trips as é, while a lone E9 does not and
     * falls back to Latin-1.
     */
    private String decodeHeaders(byte[] ary) {
        boolean latin1 = true;
        int i = 0;
        for (i = 0; i < ary.length; i++) {
            if ((ary[i] & 0x80) != 0) {
                latin1 = false;
                break;
            }
        }
        if (!latin1) {
            String s = ByteUtils.decodeUtf8(ary);
            byte[] tst = ByteUtils.toUtf8Bytes(s);
            if (ByteUtils.bytesEqual(ary, tst)) {
                return s;
            }
        }
        return ByteUtils.decodeLatin1(ary);
    } // decodeHeaders()

    // Accumulates header bytes in a buffer. Once the blank line that ends the
    // headers is found, valid MIME headers are moved into mimeHeaders and the
    // bytes after them are returned; otherwise the buffered bytes are returned
    // as they are. An empty array is returned while more input is needed.
    private byte[] bufferHeaders(byte[] buf, int ofs, int len, boolean flush) {
        // Each stage gets a new buffer, because the previous stage set it to null when it
        // finished.
        if (headerBuffer == null) {
            headerBuffer = new ByteArrayBuffer2();
        }
        headerBuffer.appendBytes(buf, ofs, len);
        // pos is the offset of the first CRLF CRLF. For example, Content-Type: text/plain followed
        // by CRLF CRLF and body gives pos 24; the headers are bytes 0 to 23 and the result starts
        // at offset 28, with body.
        int pos = headerBuffer.indexOf(MimeConstants.DOUBLE_CRLF_BYTES);
        byte[] result = new byte[0];
        // A blank line at offset 0 does not count as a header block; that case falls to the flush
        // and size test below.
        if (pos > 0) {
            if (isTextHeader(headerBuffer.slice(0, pos), true)) {
                mimeHeaders = decodeHeaders(headerBuffer.slice(0, pos));
                result = headerBuffer.drainFrom(pos + 4);
            } else {
                // If the block before the blank line is not valid header text, all buffered bytes
                // are passed on and mimeHeaders keeps its value, which is empty after a stage
                // cleared it.
                result = headerBuffer.toByteArray();
            }
            headerBuffer = null;
            markStageDone();
        } else if (flush || headerBuffer.size() > 4096 && !isTextHeader(headerBuffer.toByteArray(), false)) {
            // If we exit here, it is because we are flushing without having
            // found the end of the headers, or we have accumulated more than
            // 4KB that do not start with a header line.
            result = headerBuffer.toByteArray();
            headerBuffer = null;
            markStageDone();
        }
        // While more input is needed the result is empty; callers decide by the stage flag, not by
        // the array length.
        return result;
    } // bufferHeaders()

    /**
     * Marks the first unfinished stage in pipeline order (decryption, outer decompression,
     * verification), and otherwise inner decompression. This matches the caller that is buffering,
     * since every earlier stage is done before a later one buffers.
     */
    private void markStageDone() {
        if (decrypting && !decryptDone) {
            decryptDone = true;
        } else if (compressed && !inVerifyPhase && !decompressDone) {
            decompressDone = true;
        } else if (signatureSeen && !verifyDone) {
            verifyDone = true;
        } else {
            decompressDone = true;
        }
    } // markStageDone()

    // Tests whether the buffer holds MIME header text. When 'condition' is
    // false, only the bytes before the first CRLF are tested, and a buffer
    // without a CRLF fails.
    public static boolean isTextHeader(byte[] buf, boolean condition) {
        if (!condition) {
            int endOfLine = ByteArrayBuffer2.indexOf(buf, MimeConstants.CRLF_BYTES);
            if (endOfLine < 0) return false;
            // For example, Subject: x followed by CRLF and more is cut to the 10 bytes Subject: x.
            buf = ByteUtils.copyRange(buf, 0, endOfLine);
        }
        byte[] buffBytes = buf;
        boolean latin1 = true;
        int i = 0;
        String s = "";

        for (i = 0; i < buffBytes.length; i++) {
            if ((buffBytes[i] & 0x80) != 0) {
                latin1 = false;
                break;
            }
        }
        // Bytes with the high bit set must form UTF-8 that re-encodes to the same bytes; otherwise
        // the buffer is not header text.
        if (!latin1) {
            s = ByteUtils.decodeUtf8(buffBytes);
            byte[] tst = ByteUtils.toUtf8Bytes(s);
            latin1 = ByteUtils.bytesEqual(buffBytes, tst);
            if (!latin1) return false;
        } else {
            s = ByteUtils.decodeLatin1(buffBytes);
        }

        Vector headers = new Vector();
        String[] error = new String[1];
        error[0] = null;
        HeaderUtil.parseHeaders(headers, s, error);
        // A parse error and zero parsed fields both mean the buffer is not header text.
        if (error[0] != null || headers.size() == 0) return false;
        // Step through each header field in the Vector.
        for (i = 0; i < headers.size(); i++) {
            QualifiedName2 hf = (QualifiedName2) headers.elementAt(i);
            // Obtain the name of the current header field.
            String name = hf.getName();
            for (int j = 0; j < name.length(); j++) {
                char ch = name.charAt(j);
                // Control characters and characters 0x7F-0xFF are not allowed in a name.
                if ((ch < '\u0020' ||
                        ch > '\u007e' && ch <= '\u00ff') &&
                        ch != '\r' && ch != '\n' && ch != '\t') {
                    return false;
                }
            }
        }
        return true;
    } // isTextHeader()

    /**
     * Debug output is produced only when debugLogger is set and enabled; text is converted with
     * toRawBytes.
     */
    private void writeDebugText(String key, String text) {
        if (debugLogger != null && debugLogger.isEnabled()) {
            byte[] buf = ByteUtils.toRawBytes(text);
            debugLogger.write(key, buf, 0, buf.length);
        }
    } // writeDebugText()

    private void writeDebugBytes(String key, byte[] buf, int ofs, int len) {
        if (debugLogger != null && debugLogger.isEnabled()) {
            debugLogger.write(key, buf, ofs, len);
        }
    }

    /**
     * Accepts only space, tab, CR, LF and bytes 0x2B to 0x7A, a range that includes the whole
     * base64 alphabet and =. Java bytes above 0x7F are negative, so they fail the first test.
     */
    public static boolean isAsciiText(byte[] buf, int ofs, int len) throws EncodingException {
        int tst = 5000;
        if (len < 5000) tst = len;

        // Scanning stops at index tst = min(len, 5000); with ofs 0 and len 8000 it checks bytes 0
        // to 4999, and len 0 checks none.
        for (int i = ofs; i < tst; i++) {
            if (buf[i] < 0x2b && buf[i] != 0x20 && buf[i] != 0x0d && buf[i] != 0x0a && buf[i] != 0x09) {
                return false;
            }
            if (buf[i] > 0x7a) {
                return false;
            }
        }
        return true;
    } // isAsciiText()

} // Detector
