package GardeZa;

/**
 * A set of four text buffers.
 */
class BufferSet {
    /**
     * Four separate buffers, each created along with the set.
     */
    public TextBuffer first = new TextBuffer();

    public TextBuffer second = new TextBuffer();

    public TextBuffer third = new TextBuffer();

    public TextBuffer fourth = new TextBuffer();
}
