package LanneTro;

import java.util.Vector;

/**
 * <p/>
 * JDK Dependency: Vector Class.
 */
class VectorHolder extends CertificateBase {
    public int count;

    public Vector items;

    public TextBuffer2 state;

    /**
     * Starts with an empty vector and buffer and a count of zero.
     */
    public VectorHolder() {
        items = new Vector();

        state = new TextBuffer2();

        count = 0;
    }
}
