/*
 * Streams a CMS SignedData structure (content type 1.2.840.113549.1.7.2) around content read from
 * a MimeContentStream, so the content need not be held whole. The constructor encodes the
 * structure once and keeps the bytes before the content as headerBytes. Reads then yield that
 * header, then each chunk of source content wrapped as its own OCTET STRING, and finally a
 * trailer. The trailer is encoded again once the source is drained and can supply its digest.
 * stage records which of these parts fillBuffer produces next.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

public class CmsDataStream extends InputStream
{
    private MimeContentStream source;
    private int algorithm;
    private boolean detachedMode;
    private boolean hasAttributes;
    private boolean includeContent;
    private boolean omitHeader;
    private boolean flagG;
    private boolean flagH;
    private int available;
    private byte[] buffer;
    private byte[] headerBytes;
    private byte[] trailerBytes;
    private int bufferPos;
    /**
     * 0 means the header is next, 1 content chunks, 3 the trailer, and 4 the end, where fillBuffer
     * leaves available at 0.
     */
    private int stage;
    private CertificateWrapper signer;
    private CertificateWrapper countersigner;
    
    CmsDataStream(final MimeContentStream source, final boolean detachedMode, final boolean hasAttributes, final boolean includeContent, final int algorithm, final CertificateWrapper signer, final CertificateWrapper countersigner, final boolean omitHeader, final boolean flagG, final boolean flagH) {
        this.source = null;
        this.algorithm = 0;
        this.flagG = true;
        this.flagH = false;
        this.available = 0;
        this.buffer = null;
        this.headerBytes = null;
        this.trailerBytes = null;
        this.bufferPos = 0;
        this.stage = 0;
        this.signer = null;
        this.countersigner = null;
        this.source = source;
        this.detachedMode = detachedMode;
        this.hasAttributes = hasAttributes;
        this.includeContent = includeContent;
        this.algorithm = algorithm;
        this.signer = signer;
        this.countersigner = countersigner;
        this.omitHeader = omitHeader;
        this.flagG = flagG;
        this.flagH = flagH;
        // A zero-filled array of the length chosen by algorithm (for example 32 bytes for
        // algorithm 4) goes into the first encoding, which only supplies headerBytes; an algorithm
        // outside 1 to 6 passes null instead.
        byte[] array = null;
        if (algorithm == 1) {
            array = new byte[20];
        }
        else if (algorithm == 2) {
            array = new byte[16];
        }
        else if (algorithm == 4) {
            array = new byte[32];
        }
        else if (algorithm == 5) {
            array = new byte[48];
        }
        else if (algorithm == 6) {
            array = new byte[64];
        }
        else if (algorithm == 3) {
            array = new byte[28];
        }
        this.buildHeader(array);
    }
    
    @Override
    public int read() throws IOException {
        // An exhausted buffer is refilled from the next stage; available staying 0 after a refill
        // means stage 4 was reached.
        if (this.bufferPos >= this.available) {
            this.fillBuffer();
            if (this.available == 0) {
                return -1;
            }
        }
        return this.buffer[this.bufferPos++] & 0xFF;
    }
    
    @Override
    public int read(final byte[] array) throws IOException {
        return this.read(array, 0, array.length);
    }
    
    @Override
    public int read(final byte[] array, final int n, final int n2) throws IOException {
        int i = 0;
        while (i < n2) {
            if (this.bufferPos >= this.available) {
                this.fillBuffer();
            }
            if (this.available <= 0) {
                break;
            }
            final int min = Math.min(n2 - i, this.available - this.bufferPos);
            System.arraycopy(this.buffer, this.bufferPos, array, n + i, min);
            i += min;
            this.bufferPos += min;
        }
        // -1 only when nothing was copied, as the end of the stream
        return (i == 0 && n2 > 0) ? -1 : i;
    }
    
    @Override
    public int available() throws IOException {
        // Counts only buffered bytes and what the source reports, not header or trailer bytes
        // still to be produced.
        final int n = this.available - this.bufferPos + this.source.available();
        return (n > 0) ? n : 0;
    }
    
    @Override
    public void close() throws IOException {
        this.source.close();
    }
    
    private void fillBuffer() throws IOException {
        this.bufferPos = 0;
        this.available = 0;
        switch (this.stage) {
            case 0: {
                this.buffer = ByteUtil2.copy(this.headerBytes);
                this.available = this.buffer.length;
                this.stage = 1;
                break;
            }
            case 1: {
                // Each chunk reads up to 65536 bytes; the six spare bytes hold the tag and a
                // length of at most five bytes.
                this.buffer = new byte[65536];
                this.available = this.source.read(this.buffer);
                if (this.available > 0) {
                    final byte[] array = new byte[this.available + 6];
                    final int writeLength = writeLength(array, this.available);
                    System.arraycopy(this.buffer, 0, array, writeLength, this.available);
                    this.buffer = array;
                    this.available += writeLength;
                    break;
                }
                // A read of zero or fewer bytes ends the content and moves straight on to the
                // trailer within this same call.
                this.stage = 3;
            }
            // falls through once the source is exhausted
            case 3: {
                byte[] digest = null;
                if (this.algorithm != 0) {
                    // The digest is only asked for when an algorithm was chosen; with algorithm 0
                    // the trailer is encoded with a null digest.
                    digest = this.source.getDigest();
                }
                this.buildHeader(digest);
                this.buffer = ByteUtil2.copy(this.trailerBytes);
                this.available = this.buffer.length;
                this.stage = 4;
                break;
            }
        }
    }
    
    private void buildHeader(final byte[] array) {
        final SequenceCodec signerId = SmimeSignedStream.toIssuerAndSerial(this.signer);
        final SequenceCodec countersignerId = (this.countersigner == null) ? null : SmimeSignedStream.toIssuerAndSerial(this.countersigner);
        final EmptyCommand digestAlgorithm = SmimeSignedStream.toDigestAlgorithm(this.algorithm);
        final SignaturePacket signedData = new SignaturePacket();
        signedData.versionField.value = 1;
        signedData.lengthField.add(digestAlgorithm);
        signedData.keyField.info.oid = "1.2.840.113549.1.7.1";
        signedData.keyField.handlers.inner = new ChunkedInputFilter();
        signedData.keyField.handlers.setActive(true);
        // Certificates for the signer, and for the countersigner if any, are added only when
        // hasAttributes is set; the presence of compressField follows the same flag below.
        if (this.hasAttributes) {
            final ExtendedCertificates certificates = new ExtendedCertificates();
            SmimeSignedStream.addCertificates(certificates, this.signer, signerId, this.includeContent);
            if (this.countersigner != null) {
                SmimeSignedStream.addCertificates(certificates, this.countersigner, countersignerId, this.includeContent);
            }
            signedData.compressField = certificates;
        }
        // With a countersigner, a second signer info is built from the same digest and flags and
        // appended after the signer's.
        final MetadataRow signerInfo = SmimeSignedStream.createSignerInfo(array, digestAlgorithm, this.detachedMode, signerId, this.signer, this.omitHeader, this.flagG, this.flagH);
        final MetadataRow countersignerInfo = (this.countersigner == null) ? null : SmimeSignedStream.createSignerInfo(array, digestAlgorithm, this.detachedMode, countersignerId, this.countersigner, this.omitHeader, this.flagG, this.flagH);
        signedData.compressField.setPresent(this.hasAttributes);
        signedData.trailerField.add(signerInfo);
        if (this.countersigner != null) {
            signedData.trailerField.add(countersignerInfo);
        }
        final ValueParser valueParser = new ValueParser();
        valueParser.info.oid = "1.2.840.113549.1.7.2";
        valueParser.handlers.inner = signedData;
        // The split offset divides the encoding: bytes before it become headerBytes, bytes from it
        // on become trailerBytes, and read emits the content between them.
        final ByteBuffer2 encoded = valueParser.encodeSplit();
        this.headerBytes = ByteUtil2.copyRange(encoded.bytes, 0, encoded.offset);
        this.trailerBytes = ByteUtil2.copyRange(encoded.bytes, encoded.offset, encoded.bytes.length - encoded.offset);
    }
    
    // Writes an OCTET STRING tag and the DER length of n; returns the number of bytes written.
    private static int writeLength(final byte[] array, int n) {
        int n2 = 0;
        array[n2++] = 4;
        if (n < 128) {
            array[n2++] = (byte)n;
        }
        else {
            // For n = 300, bytes 0 and 1 of n are non-zero, so n3 = 2 and the output is 04 82 01
            // 2C with 4 returned; n3 counts bytes up to the highest non-zero one.
            int n3 = 0;
            for (int i = 0; i < 4; ++i) {
                if (n >>> 8 * i != 0) {
                    n3 = i + 1;
                }
            }
            array[n2++] = (byte)(n3 | 0x80);
            for (int j = n3; j > 0; --j) {
                array[n2++] = (byte)(n >>> 8 * j - 8 & 0xFF);
            }
        }
        return n2;
    }
}
