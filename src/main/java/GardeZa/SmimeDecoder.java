package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Receives message bytes and peels S/MIME layers in a fixed order: decryption, then compression,
 * then signature verification, then an optional compression inside the signature, and finally
 * base64 decoding before writing to the output. The decryptor hands its output to handleHeader
 * and the verifier the signed content to handleTrailer.
 */
class SmimeDecoder extends ComponentBase implements ByteHandler {
    private static final byte[] CRLF = {13, 10};
    private static final byte[] DOUBLE_CRLF = {13, 10, 13, 10};

    private boolean compressed = false;
    private boolean inVerifyPhase = false;
    private boolean decrypting = false;
    private boolean decompressDone = false;
    private boolean decryptDone = false;
    private boolean verifyDone = false;
    private boolean signatureSeen = false;
    private boolean parseInternalHeaders = true;
    private boolean decryptFailed = false;

    private boolean useRandomFilling = true;
    private boolean useOldRsa = true;
    private boolean requireOaep = false;
    private boolean requirePss = false;
    private boolean checkDigestInfo = true;

    private String mimeHeaders = "";
    private String contentCipher = "";
    private String paddingScheme = "";
    private String recipientCert = "";
    private String recipientCertFile = "";
    private String smimeCapabilities = "";

    private ByteArrayOutputStream headerBuffer = null;
    private OutputStream output = null;
    private CertificateWrapper decryptionCert = null;
    private CertificateWrapper verifyCert = null;
    private Vector trustedCerts = null;
    private Vector signerCerts = null;
    private EnvelopedDataDecryptor decryptor = null;
    private Decompressor decompressor = null;
    private SignedMimeVerifier verifier = null;
    private boolean firstChunk = true;
    private StreamDecompressor base64Decoder = null;
    private StatusReporter listener = null;

    SmimeDecoder(StatusReporter listener, Object owner, OutputStream output) {
        super(owner);
        this.listener = listener;
        this.output = output;
    }

    public void setDecrypt(boolean decrypt) { this.decrypting = decrypt; }

    public void setVerify(boolean verify) { this.signatureSeen = verify; }

    /** With random filling, a content key that fails to decrypt is replaced by a random one. */
    public void setUseRandomFilling(boolean value) { this.useRandomFilling = value; }

    public void setUseOldRsa(boolean value) { this.useOldRsa = value; }

    public void setRequireOaep(boolean value) { this.requireOaep = value; }

    public void setRequirePss(boolean value) { this.requirePss = value; }

    public void setCheckDigestInfo(boolean value) { this.checkDigestInfo = value; }

    public void setDecryptionCert(CertificateWrapper cert) { this.decryptionCert = cert; }

    /** A second certificate that may also open the message. */
    public void setVerifyCert(CertificateWrapper cert) { this.verifyCert = cert; }

    public void setRecipientCert(String value) { this.recipientCert = value; }

    public void setRecipientCertFile(String value) { this.recipientCertFile = value; }

    /** Kept as the counterpart keeps it: inner headers are split off whatever its value. */
    public void setParseInternalHeaders(boolean value) { this.parseInternalHeaders = value; }

    public void setTrustedCerts(Vector certs) {
        this.trustedCerts = certs;
        if (verifier != null) {
            verifier.setCertificates(certs);
        }
    }

    /** The headers of the innermost content, or the input's headers when no layer was peeled. */
    public String getOutputHeaders() { return mimeHeaders; }

    public String getContentCipher() { return contentCipher; }

    public String getPaddingScheme() { return paddingScheme; }

    /** True when the content key could not be decrypted and a random key stood in for it. */
    public boolean isDecryptFailed() { return decryptFailed; }

    public CertificateWrapper getSignerCert() {
        return verifier != null ? verifier.getSignerCertificate() : null;
    }

    public Vector getSignerCerts() { return signerCerts; }

    public String getSmimeCapabilities() { return smimeCapabilities; }

    public void process(String headers, InputStream in) {
        mimeHeaders = headers;
        byte[] buffer = new byte[0x40000];
        // Decryption starts when asked for, or when the headers name enveloped pkcs7-mime data.
        if (decrypting || (mimeHeaders.toLowerCase().indexOf("application/pkcs7-mime") != -1 &&
                mimeHeaders.toLowerCase().indexOf("enveloped-data") != -1)) {
            decrypting = true;
            decryptor = new EnvelopedDataDecryptor(listener, this, decryptionCert, recipientCert, recipientCertFile, useOldRsa);
            decryptor.setLenient(useRandomFilling);
            decryptor.setRequireOaep(requireOaep);
            if (verifyCert != null) {
                decryptor.addRecipient(verifyCert);
            }
            // The decrypted content's own headers, found by bufferHeaders, take their place.
            mimeHeaders = "";
        }
        try {
            int count;
            while ((count = in.read(buffer)) > 0) {
                if (decryptor != null) {
                    decryptor.feedHeader(buffer, 0, count);
                } else {
                    handleHeader(buffer, 0, count, false);
                }
                sleep(0);
            }
            if (decryptor != null) {
                decryptor.finish();
                contentCipher = decryptor.getContentAlgorithm();
                paddingScheme = decryptor.getKeyAlgorithm();
                decryptFailed = decryptor.isFallbackUsed();
            }
            // Layers finish from the outside in, so each flushes into a stage that is still open.
            if (!inVerifyPhase && decompressor != null) {
                decompressor.finish();
            }
            if (verifier != null) {
                verifier.verify();
                signerCerts = verifier.getExtraCertificates();
                smimeCapabilities = verifier.getCapabilities();
            }
            if (inVerifyPhase && decompressor != null) {
                decompressor.finish();
            }
            throwLastError();
            if (output != null) {
                output.flush();
            }
        } catch (IOException ex) {
            String s = ex instanceof SocketTimeoutException ? "Connection Timeout" : "Error reading data";
            s += (ex.getMessage() == null || ex.getMessage().length() == 0) ? "." : ": " + ex.getMessage();
            throw new CryptoException4(ex, 304, s);
        }
    }

    /** First stage: decrypted or raw bytes; the headers of decrypted content are split off. */
    public void handleHeader(byte[] buf, int ofs, int len, boolean flush) {
        if (decrypting && !decryptDone) {
            buf = bufferHeaders(buf, ofs, len, flush);
            ofs = 0;
            len = buf.length;
            if (!decryptDone) return;
        }
        // Compression found before any verifier wraps the signature.
        if (decompressor == null && verifier == null && isCompressed()) {
            compressed = true;
            inVerifyPhase = false;
            decompressor = new Decompressor(mimeHeaders, false);
            mimeHeaders = "";
        }
        if (!inVerifyPhase && decompressor != null) {
            decompressor.inflateChunk(buf, ofs, len);
        } else {
            writeDecompressed(buf, ofs, len, flush);
        }
    }

    /** Second stage: decompressed or passed-through bytes; signed content goes to the verifier. */
    private void writeDecompressed(byte[] buf, int ofs, int len, boolean flush) {
        if (compressed && !inVerifyPhase && !decompressDone) {
            buf = bufferHeaders(buf, ofs, len, flush);
            ofs = 0;
            len = buf.length;
            if (!decompressDone) return;
        }
        if (verifier == null) {
            String lower = mimeHeaders.toLowerCase();
            if (signatureSeen || lower.indexOf("multipart/signed") != -1 || lower.indexOf("signed-data") != -1) {
                signatureSeen = true;
                verifier = new SignedMimeVerifier(listener, this, trustedCerts, mimeHeaders, useOldRsa, checkDigestInfo);
                verifier.setRequirePss(requirePss);
                mimeHeaders = "";
            }
        }
        if (verifier != null) {
            verifier.feedSignedData(buf, ofs, len);
        } else {
            handleTrailer(buf, ofs, len, flush);
        }
    }

    /** Third stage: content from the verifier, whose inner headers are split off. */
    public void handleTrailer(byte[] buf, int ofs, int len, boolean flush) {
        if (signatureSeen && !verifyDone) {
            buf = bufferHeaders(buf, ofs, len, flush);
            ofs = 0;
            len = buf.length;
            if (!verifyDone) return;
        }
        // Compression found once the verifier exists lies inside the signature.
        if (decompressor == null && verifier != null && isCompressed()) {
            compressed = true;
            inVerifyPhase = true;
            decompressor = new Decompressor(mimeHeaders, true);
            mimeHeaders = "";
        }
        if (inVerifyPhase && decompressor != null) {
            decompressor.inflateChunk(buf, ofs, len);
        } else {
            writeContent(buf, ofs, len, flush);
        }
    }

    /** Last stage: base64-decodes and writes the content to the output. */
    private void writeContent(byte[] buf, int ofs, int len, boolean flush) {
        if (inVerifyPhase && !decompressDone) {
            buf = bufferHeaders(buf, ofs, len, flush);
            ofs = 0;
            len = buf.length;
            if (!decompressDone) return;
        }
        // The base64 choice is made once, from the headers in effect at the first chunk.
        if (firstChunk) {
            if (mimeHeaders.toLowerCase().indexOf("content-transfer-encoding") != -1 && mimeHeaders.toLowerCase().indexOf("base64") != -1) {
                base64Decoder = new StreamDecompressor();
            }
            firstChunk = false;
        }
        if (base64Decoder != null) {
            buf = base64Decoder.decompress(buf, ofs, len);
            ofs = 0;
            len = buf.length;
        }
        try {
            output.write(buf, ofs, len);
        } catch (IOException ex) {
            throw new CryptoException4(304, "Error writing data (" + CryptoException4.messageOf(ex, true) + ").");
        }
    }

    private boolean isCompressed() {
        String lower = mimeHeaders.toLowerCase();
        return lower.indexOf("application/pkcs7-mime") != -1 && lower.indexOf("compressed-data") != -1;
    }

    /** UTF-8 only when the bytes hold a high-bit byte and survive a UTF-8 round trip. */
    private static String decodeHeaders(byte[] ary) {
        String s = new String(ary, StandardCharsets.UTF_8);
        for (int i = 0; i < ary.length; i++) {
            if ((ary[i] & 0x80) != 0) {
                return java.util.Arrays.equals(ary, s.getBytes(StandardCharsets.UTF_8)) ? s : new String(ary, StandardCharsets.ISO_8859_1);
            }
        }
        return new String(ary, StandardCharsets.ISO_8859_1);
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) j++;
            if (j == pattern.length) return i;
        }
        return -1;
    }

    /**
     * Gathers header bytes until the blank line that ends them. Valid headers then go to
     * mimeHeaders and the bytes after them are returned; otherwise the gathered bytes are returned
     * as they are. An empty array is returned while more input is needed.
     */
    private byte[] bufferHeaders(byte[] buf, int ofs, int len, boolean flush) {
        if (headerBuffer == null) {
            headerBuffer = new ByteArrayOutputStream();
        }
        headerBuffer.write(buf, ofs, len);
        byte[] data = headerBuffer.toByteArray();
        int pos = indexOf(data, DOUBLE_CRLF);
        byte[] result = new byte[0];
        if (pos > 0) {
            byte[] head = java.util.Arrays.copyOfRange(data, 0, pos);
            if (looksLikeHeaders(head, true)) {
                mimeHeaders = decodeHeaders(head);
                result = java.util.Arrays.copyOfRange(data, pos + 4, data.length);
            } else {
                result = data;
            }
            headerBuffer = null;
            markStageDone();
        } else if (flush || data.length > 4096 && !looksLikeHeaders(data, false)) {
            // Flushing without the end of the headers, or more than 4 KB that do not start with a
            // header line.
            result = data;
            headerBuffer = null;
            markStageDone();
        }
        return result;
    }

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
    }

    /**
     * Tests whether the bytes hold MIME header text. With wholeBlock false only the bytes before
     * the first CRLF are tested, and bytes without a CRLF fail.
     */
    public static boolean looksLikeHeaders(byte[] buf, boolean wholeBlock) {
        if (!wholeBlock) {
            int endOfLine = indexOf(buf, CRLF);
            if (endOfLine < 0) return false;
            buf = java.util.Arrays.copyOfRange(buf, 0, endOfLine);
        }
        String s = decodeHeaders(buf);
        for (int i = 0; i < buf.length; i++) {
            if ((buf[i] & 0x80) != 0 && !java.util.Arrays.equals(buf, s.getBytes(StandardCharsets.UTF_8))) {
                return false;
            }
        }
        Vector headers = new Vector();
        String[] error = new String[1];
        MimeHeaderParser.parseHeadersWithError(headers, s, error);
        if (error[0] != null || headers.size() == 0) return false;
        for (int i = 0; i < headers.size(); i++) {
            String name = ((PrefixedText) headers.elementAt(i)).getPrefix();
            for (int j = 0; j < name.length(); j++) {
                char ch = name.charAt(j);
                // Control characters and 0x7F-0xFF are not allowed in a name.
                if ((ch < ' ' || ch > '~' && ch <= '\u00ff') && ch != '\r' && ch != '\n' && ch != '\t') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads a CMS CompressedData (RFC 3274) as it arrives and hands its zlib-inflated content on:
     * to the verifier stage when the compression wraps a signature, else to the output stage.
     */
    private class Decompressor implements ByteSink3 {
        private final ValueParser parser = new ValueParser(this);
        private final Inflater inflater = new Inflater();
        private final boolean insideSignature;
        private StreamDecompressor base64 = null;
        private byte[] pending = new byte[0];
        private byte[] buffer = new byte[65536];
        private int buffered = 0;

        Decompressor(String headers, boolean insideSignature) {
            this.insideSignature = insideSignature;
            String lower = headers.toLowerCase();
            if (lower.indexOf("content-transfer-encoding") != -1 && lower.indexOf("base64") != -1) {
                base64 = new StreamDecompressor();
            }
        }

        /** Bytes the parser leaves are put in front of the next chunk. */
        void inflateChunk(byte[] chunk, int offset, int length) {
            try {
                if (base64 != null) {
                    chunk = base64.decompress(chunk, offset, length);
                    offset = 0;
                    length = chunk.length;
                }
                byte[] combined = new byte[pending.length + length];
                System.arraycopy(pending, 0, combined, 0, pending.length);
                System.arraycopy(chunk, offset, combined, pending.length, length);
                int consumed = parser.parse(combined, 0);
                pending = java.util.Arrays.copyOfRange(combined, consumed, combined.length);
            } catch (CodedException2 ex) {
                if (ex.getErrorCode() == 447) throw new CryptoException4(ex, 447, "Missing data.");
                throw new CryptoException4(ex, 501, "Decompression failed.");
            }
        }

        /** The compressed octets from the parser, inflated 64 KB at a time. */
        public void write(byte[] bytes, int offset, int length) {
            if (buffered + length >= buffer.length) {
                byte[] combined = new byte[buffered + length];
                System.arraycopy(buffer, 0, combined, 0, buffered);
                System.arraycopy(bytes, offset, combined, buffered, length);
                inflate(combined, 0, combined.length, false);
                buffered = 0;
            } else {
                System.arraycopy(bytes, offset, buffer, buffered, length);
                buffered += length;
            }
        }

        private void inflate(byte[] bytes, int offset, int length, boolean last) {
            inflater.setInput(bytes, offset, length);
            byte[] block = new byte[65536];
            try {
                int count = inflater.inflate(block, 0, block.length);
                while (count > 0) {
                    byte[] next = new byte[65536];
                    int nextCount = inflater.inflate(next, 0, next.length);
                    boolean isLast = last && nextCount <= 0;
                    if (insideSignature) {
                        writeContent(block, 0, count, isLast);
                    } else {
                        writeDecompressed(block, 0, count, isLast);
                    }
                    block = next;
                    count = nextCount;
                }
            } catch (DataFormatException ex) {
                throw new CryptoException4(ex, 501, "Decompression failed.");
            }
        }

        void finish() {
            if (buffered > 0) {
                inflate(buffer, 0, buffered, true);
            }
            if (!parser.complete) {
                throw new CryptoException4(447, "No more data.");
            }
            inflater.end();
        }
    }
}
