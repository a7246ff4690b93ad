package LanneTro;

/**
 * The inflater under the names the decompressing streams (AbstractTokenManager, GzipInputStream)
 * and its subclasses (InflaterStream, PpmdDecoder) call; it is DeflateDecoder.
 */
public class GzipDecoder extends DeflateDecoder {

    @Override
    protected boolean decodeStep() { return decodeNext(); }

    protected boolean decodeNext() { return decode(); }

    protected boolean decode() { return super.decodeStep(); }

    public int decode(byte[] buf, int off, int len) { return inflate(buf, off, len); }

    public byte[] takeBytes(int n) { return drain(n); }

    public byte[] getUnconsumedBytes() { return drain(getAvailableInput()); }

    public void finishInput() { finish(); }

    public void finish() { throwEndsEarly(); }
}
