/*
 * Immutable record of a start offset, end offset and long position, with type byte -1 passed to
 * TypedRecord.
 */
package LanneTro;

public final class Offsets extends TypedRecord
{
    public final int startOffset;

    public final int endOffset;

    public final long position;

    public Offsets(int startOffset, int endOffset, long position)
    {
        super((byte) -1);
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.position = position;
    }
}
