package LanneTro;

/**
 * A section that a SectionParser fills: it takes the bytes of its elements as they arrive, counts
 * the whole elements, and is told when it is complete.
 */
interface KeyContainer
{
    /** Takes count bytes of the element being read, from start in buffer. */
    void append(byte[] buffer, int start, int count) throws FunctionException;

    /** Marks the element being read as whole. */
    void completeElement();

    /** True once the section holds all its elements. */
    boolean isComplete();

    /** Called once when the section is complete and leaves the parser's queue. */
    void finish();
}
