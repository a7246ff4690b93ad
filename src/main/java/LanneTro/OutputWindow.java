package LanneTro;

/**
 * The inflater's output window under the names DeflateDecoder calls; it is WindowBuffer.
 */
public class OutputWindow extends WindowBuffer {

    public OutputWindow(int size) {
        super(size);
    }

    public void writeByte(int b) { write(b); }

    public int copyStored(BitReader input, int length) { return fillFrom(input, length); }

    public int readOutput(byte[] out, int offset, int length) { return read(out, offset, length); }

    public int remaining() { return freeSpace(); }
}
