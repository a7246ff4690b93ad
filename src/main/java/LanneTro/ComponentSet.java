/*
 * Bundles a SigningAlgorithm header with payload and trailer text buffers, all created at
 * construction and reset together by resetAll.
 */
package LanneTro;

class ComponentSet {
    public SigningAlgorithm header;
    public TextBuffer3 payload;
    public TextBuffer3 trailer;

    public ComponentSet() {
        header = new SigningAlgorithm();
        payload = new TextBuffer3();
        trailer = new TextBuffer3();
    }

    public void resetAll() {
        header.reset();
        payload.clear();
        trailer.clear();
    }
}
