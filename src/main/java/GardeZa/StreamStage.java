/*
 * Base stage for processing a message from an input stream to an output stream. Every hook here is
 * empty, so an instance of this class reads and writes nothing, and subclasses supply behaviour by
 * overriding encrypt, decrypt, flush, collect, emit and verify. Each hook receives recipient and
 * error vectors alongside the streams. The two composite methods run collect first into a memory
 * buffer, then feed that buffer to a second step.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class StreamStage {
    /**
     * The owning message, set once by the constructor.
     */
    private SmimeMessage owner = null;

    public StreamStage(SmimeMessage owner) {
        this.owner = owner;
    }

    /**
     * Empty hooks with no callers in this class; prepare cannot throw, while finish declares
     * CodedException2.
     */
    protected void prepare() {}

    protected void finish() throws CodedException2 {}

    /**
     * Only encrypt, decrypt and flush declare CodedException2; collect, emit and verify do not,
     * and so decryptAndVerify and chain need not declare it either.
     */
    public void encrypt(
            InputStream input,
            OutputStream output,
            Vector recipients,
            Vector errors) throws CodedException2 {}

    public void decrypt(
            InputStream input,
            OutputStream output,
            Vector recipients,
            Vector errors) throws CodedException2 {}

    public void flush(
            InputStream input,
            OutputStream output,
            Vector recipients,
            Vector errors) throws CodedException2 {}

    public void collect(
            InputStream input,
            OutputStream output,
            Vector recipients,
            Vector errors) {}

    public void emit(
            InputStream input,
            OutputStream output,
            Vector recipients,
            Vector errors) {}

    public void verify(
            InputStream input,
            OutputStream output,
            Vector recipients,
            Vector errors) {}

    /**
     * Runs collect (the decrypting step) into a memory buffer, then verify over that buffer, as
     * chain does with emit.
     */
    public void decryptAndVerify(
            InputStream istream,
            OutputStream ostream,
            Vector recipients,
            Vector errors) {
        // All of collect's output is held in memory, so nothing reaches ostream until collect
        // returns, and memory use grows with the size of the data.
        ByteArrayOutputStream tempStream = new ByteArrayOutputStream();

        collect(istream, tempStream, recipients, errors);
        verify(new ByteArrayInputStream(tempStream.toByteArray()), ostream, recipients, errors);
    }

    public void chain(
            InputStream istream,
            OutputStream ostream,
            Vector recipients,
            Vector errors) {
        // Run collect() into a memory buffer, then feed that buffer to emit().
        ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
        Vector tempErrors = new Vector();

        // collect records its errors in tempErrors, not in the caller's errors vector.
        collect(istream, tempStream, recipients, tempErrors);
        emit(new ByteArrayInputStream(tempStream.toByteArray()), ostream, tempErrors, errors);
    }
}
