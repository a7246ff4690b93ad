/*
 * Type descriptor whose flag queries test bits 1, 4 and 16 of the inherited flags. For example,
 * flags 5 makes the first two true.
 */
package LanneTro;

public class TypeFlags
extends BaseFlagged {
    public TypeFlags(long typeCode, int flags, DataType dataType, String[] parts, String text) {
        super(typeCode, flags, dataType, parts, text);
    }

    @Override
    public boolean isFlagOne() {
        return (1L & (long)this.flags) > 0L;
    }

    @Override
    public boolean isFlagFour() {
        return (4L & (long)this.flags) > 0L;
    }

    @Override
    public boolean isFlagSixteen() {
        return (16L & (long)this.flags) > 0L;
    }
}
