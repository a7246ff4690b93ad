package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MIME entity to sign: its header text, then the bytes of the input. Every byte read is
 * digested with the hash of the id given (1 SHA-1, 2 MD5, 3 SHA-224, 4 SHA-256, 5 SHA-384,
 * 6 SHA-512); id 0 digests nothing.
 */
class DataSource3 extends InputStream {
    private InputStream input;
    private byte[] header;
    private int headerPos = 0;
    private MessageDigest digest = null;

    DataSource3(InputStream input, String headers, int hashAlgorithm) {
        this.input = input;
        // A header block is separated from the content by an empty line.
        this.header = ByteUtils.toBytes(headers == null || headers.length() == 0 ? "" : headers + "\r\n");
        String name = null;
        switch (hashAlgorithm) {
            case 1: name = "SHA-1"; break;
            case 2: name = "MD5"; break;
            case 3: name = "SHA-224"; break;
            case 4: name = "SHA-256"; break;
            case 5: name = "SHA-384"; break;
            case 6: name = "SHA-512"; break;
        }
        if (name != null) {
            try {
                digest = MessageDigest.getInstance(name);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int count = read(one, 0, 1);
        // A count of 0 or -1 is reported as end of stream. The mask keeps byte 0xFF at 255 so it
        // is not taken for -1.
        return (count <= 0) ? -1 : (one[0] & 0xFF);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count;
        // The header is given out first; the input is read only once all of it is gone.
        if (headerPos < header.length) {
            // A read that starts in the header returns only header bytes, even when length leaves
            // room. The input is reached on a later call.
            count = Math.min(length, header.length - headerPos);
            System.arraycopy(header, headerPos, buffer, offset, count);
            headerPos += count;
        } else {
            count = input.read(buffer, offset, length);
        }
        // Only bytes actually delivered are digested; end of stream (-1) adds nothing.
        if (count > 0 && digest != null)
            digest.update(buffer, offset, count);
        return count;
    }

    @Override
    public int available() throws IOException {
        // Remaining header bytes plus the input's own estimate.
        return header.length - headerPos + input.available();
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    /**
     * The digest of all bytes read so far; it is taken once the content has been read through.
     */
    public byte[] getDigest() {
        // Valid only for hash ids 1 to 6, since otherwise there is no digest.
        // MessageDigest.digest() resets it, so a second call covers only bytes read since the
        // first.
        return digest.digest();
    }
}
