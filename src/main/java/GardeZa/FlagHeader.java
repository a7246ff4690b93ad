/*
 * Immutable header holding a flags word, a count and a sequence number; it passes tag byte -3 to
 * ByteTagBase.
 */
package GardeZa;

public class FlagHeader extends ByteTagBase
{
    public final int flags;
    public final int count;
    public final long sequenceNumber;

    public FlagHeader( int flags, int count, long sequenceNumber )
    {
        super( (byte) -3 );
        this.flags = flags;
        this.count = count;
        this.sequenceNumber = sequenceNumber;
    }

    public boolean hasBit1()
    {
        // Each test masks one bit: flags 5 (binary 101) makes hasBit1 and hasBit4 true and hasBit2
        // false.
        return (1 & flags) > 0;
    }
    public boolean hasBit2()
    {
        return (2 & flags) > 0;
    }
    public boolean hasBit4()
    {
        return (4 & flags) > 0;
    }
}
