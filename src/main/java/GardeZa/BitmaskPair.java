/*
 * Stores a short kind code and short flag bits, set together by set and tested bit by bit.
 */
package GardeZa;

/**
 * Just a kind + bitmask pair.
 */
public class BitmaskPair extends TypeHeader
{
  public static int MAX_FLAG = 0xfe;
  
  private short kind;
  private short flags;

  public BitmaskPair() { }

  public int set( short tag, short attrs )
  {
    this.kind    = tag;
    this.flags = attrs;
    return 0;
  }

  public short getKind()          { return this.kind; }

  public short getFlags()       { return this.flags; }

  public boolean hasFlag( short flag )
  {
    // True when any bit of flag is also set in flags, e.g. flags 0x06 with flag 0x02 gives 0x02.
    return( this.flags & flag ) > 0;
  }
}
