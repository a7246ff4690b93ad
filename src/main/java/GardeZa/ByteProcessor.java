package GardeZa;

/**
 * Base class for processors that take input bytes and produce output bytes.
 */
public abstract class ByteProcessor {
    public abstract void processInput(byte[] in);
    public abstract void processOutput(byte[] out);

    /**
     * Output is produced only through processOutput, which fills the caller's array.
     */
    public void nextBytes(byte[] out) { processOutput(out); }
}
