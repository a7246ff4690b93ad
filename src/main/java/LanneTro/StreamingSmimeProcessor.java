package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The stage SmimeMessage hands its operations to when it does not run its own code, that is on
 * Dalvik or with the platform security API (which this Java refuses with error 702). It is the
 * base stage, like GardeZa's StreamStage: its hooks do nothing, and a platform stage overrides
 * the steps it needs.
 */
class StreamingSmimeProcessor {
    private SmimeMessage owner = null;

    public StreamingSmimeProcessor(SmimeMessage owner) {
        this.owner = owner;
    }

    protected void begin() {}

    protected void finish() throws PgpException {}

    public void encrypt(InputStream input, OutputStream output, Vector headers, Vector outerHeaders) throws PgpException {}

    public void sign(InputStream input, OutputStream output, Vector headers, Vector outerHeaders) throws PgpException {}

    public void signClear(InputStream input, OutputStream output, Vector headers, Vector outerHeaders) throws PgpException {}

    public void decrypt(InputStream input, OutputStream output, Vector headers, Vector outerHeaders) throws PgpException {}

    public void verify(InputStream input, OutputStream output, Vector headers, Vector outerHeaders) {}

    /**
     * Runs decrypt into a memory buffer, then verify over that buffer.
     */
    public void decryptAndVerify(InputStream input, OutputStream output, Vector headers, Vector outerHeaders) {
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        decrypt(input, decrypted, headers, outerHeaders);
        verify(new ByteArrayInputStream(decrypted.toByteArray()), output, headers, outerHeaders);
    }
}
