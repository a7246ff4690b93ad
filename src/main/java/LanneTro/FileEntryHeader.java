package LanneTro;

// Parsed entry header; the flag bytes are read through the bit accessors below
public class FileEntryHeader
{
  public long timestamp = 0;

  public long sequenceNumber = 0;

  public long sizeBytes = 0;

  public long creationTime = 0;

  public long modifiedTime = 0;

  public long accessTime = 0;

  public byte flagsA = 0;

  public byte flagsB = 0;

  public byte flagsC = 0;

  public byte flagsD = 0;

  public int entryCount = 0;

  public byte[] reserved = new byte[4];

  public String name = null;

  public String ownerName = null;

  public String groupName = null;

  public String comment = null;

  public String linkTarget = null;

  public EntryAttribute[] attributes = null;

  public String mimeType = null;

  public String charset = null;

  public String encoding = null;

  public byte[] macAddress = new byte[6];

  public byte[] hashValue = null;

  public String path = null;

  public String extension = null;

  public long offset = 0;

  // Field-level accessors — individual bit flags

  // flagsA bit 0
  public byte getFlagA0()
  {
    return (byte)(1 & flagsA);
  }

  // flagsA bit 1
  public byte getFlagA1()
  {
     // The unsigned shift acts on the sign-extended int, but the mask keeps only the wanted bits,
     // so negative bytes still give 0 or 1.
     return (byte)(1 & (flagsA >>> 1));
  }

  // flagsA bits 2-3
  public byte getFlagABits2To3()
  {
     return (byte)(3 & (flagsA >>> 2));
  }

  // flagsA bit 4
  public byte getFlagA4()
  {
     return (byte)(1 & (flagsA >>> 4));
  }

  // flagsA bit 5
  public byte getFlagA5()
  {
     return (byte)(1 & (flagsA >>> 5));
  }

  // flagsA bit 6
  public byte getFlagA6()
  {
     return (byte)(1 & (flagsA >>> 6));
  }

  // flagsB bit 7
  public byte getFlagB7()
  {
     // Returns the same bit as isFlagBHigh.
     return (byte)(1 & (flagsB >>> 7));
  }

  // flagsB bit 0
  public byte getFlagB0()
  {
     return (byte)(1 & flagsB);
  }

  // flagsB bit 1
  public byte getFlagB1()
  {
     return (byte)(1 & (flagsB >>> 1));
  }

  // flagsB bit 2
  public byte getFlagB2()
  {
     return (byte)(1 & (flagsB >>> 2));
  }

  // flagsB bit 3
  public byte getFlagB3()
  {
     return (byte)(1 & (flagsB >>> 3));
  }

  // flagsB bits 4-6
  public byte getFlagBBits4To6()
  {
     // Three-bit field, range 0 to 7.
     return (byte)(7 & (flagsB >>> 4));
  }

  // flagsB bit 7
  public byte isFlagBHigh()
  {
     return (byte)(1 & (flagsB >>> 7));
  }

  // flagsC bits 0-3
  public byte getFlagCBits0To3()
  {
     // Four-bit field, range 0 to 15.
     return (byte)(0xF & flagsC);
  }

  // flagsC bit 4
  public byte getFlagC4()
  {
     return (byte)(1 & (flagsC >>> 4));
  }

  // flagsC bit 5
  public byte getFlagC5()
  {
     return (byte)(1 & (flagsC >>> 5));
  }

  // flagsD bit 0
  public byte getFlagD0()
  {
     return (byte)(1 & flagsD);
  }

  // flagsD bit 1
  public byte getFlagD1()
  {
     return (byte)(1 & (flagsD >>> 1));
  }

  // flagsD bit 2
  public byte getFlagD2()
  {
     return (byte)(1 & (flagsD >>> 2));
  }

  // flagsD bit 3
  public byte getFlagD3()
  {
     return (byte)(1 & (flagsD >>> 3));
  }

  // flagsD bit 4
  public byte getFlagD4()
  {
     return (byte)(1 & (flagsD >>> 4));
  }

}
