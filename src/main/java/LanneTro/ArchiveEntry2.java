/*
 * Holds the metadata of one archive entry and converts it to and from a binary header through
 * ByteBuffer2. The constructor that takes a buffer reads a flag word, then reads only the fields
 * whose flag bit is set and whose format version allows them. writeHeader emits the same fields in
 * the same order, so a change to one must be mirrored in the other. Times are multiplied by the
 * shared MILLIS_PER_UNIT on read and divided by it on write. The remaining methods are accessors,
 * plus mode helpers that render the permission bits as text or octal.
 */
package LanneTro;

public class ArchiveEntry2 implements Cloneable {

  /**
   * Shared by every entry and not final: each time read is multiplied by it and each time written
   * is divided by it, so changing it between a read and a write changes the stored values.
   */
  public static long MILLIS_PER_UNIT = 1000L;
  int flags = 0;
  /**
   * Entry-level version number, separate from the format version passed to the constructor and
   * writeHeader. It is read as a short only for format 4 and later, its 0x2 bit sets sparse, and
   * getModeString treats the value 2 like a sparse entry.
   */
  int version = 1;
  /**
   * Derived while reading and never written. For format 4 and later it comes from bit 0x2 of the
   * entry version; before that it comes from mode bit 0x4000.
   */
  boolean sparse = false;
  long size = 0L;
  long changeTime = 0L;
  String userId = "";
  String groupId = "";
  int mode = 0;
  long modTime = 0L;
  int devMajor = 0;
  long accessTime = 0L;
  int devMinor = 0;
  long dataSize = 0L;
  int extra = 0;
  String linkName = "";
  int extraCount = 0;
  int extraOffset = 0;
  int checksum = 0;
  String magic = "";
  int chunkCount = 0;
  String prefix = "";

  ArchiveEntry2() {
  }

  /**
   * The version parameter is the format version and gates every field; the this.version field is
   * only data read from the stream. Each read happens only when its flag bit is set, so a flag
   * word with no bits set consumes just the int flags, plus the short for format 4 and later.
   */
  ArchiveEntry2(ByteBuffer2 buffer, int version) {

    this.flags = buffer.readInt();

    if (version >= 4) {
      this.version = buffer.readShort();
      sparse = ((this.version & 0x2) == 2);
    }

    if ((this.flags & 0x1) == 1) {
      this.size = buffer.readLong();
    }

    // Format 6 adds a long under 0x400, stored in changeTime. writeHeader never writes it, because
    // 0x400 lies outside each of its masks.
    if ((version >= 6) && ((this.flags & 0x400) == 1024)) {
      this.changeTime = buffer.readLong();
    }

    // Before format 4 the ids are ints turned into decimal text, so 1000 becomes "1000". Later
    // formats carry them as strings under 0x80 instead of 0x2.
    if (version < 4) {
      if ((this.flags & 0x2) == 2) {
        this.userId = ("" + buffer.readInt());
        this.groupId = ("" + buffer.readInt());
      }
    } 
    else if ((this.flags & 0x80) == 128) {
      this.userId = buffer.readString();
      this.groupId = buffer.readString();
    }

    if ((this.flags & 0x4) == 4) {
      this.mode = buffer.readInt();

      if (version < 4)
        sparse = ((this.mode & 0x4000) == 16384);
    }
    if (version < 4) {
      if ((this.flags & 0x8) == 8) {
        // readInt widens to long before the multiply because MILLIS_PER_UNIT is long, so 1700
        // becomes 1,700,000 without int overflow.
        this.modTime = (buffer.readInt() * MILLIS_PER_UNIT);
        this.dataSize = (buffer.readInt() * MILLIS_PER_UNIT);
      }

    } 
    else {
      if ((this.flags & 0x8) == 8) {
        this.modTime = (buffer.readLong() * MILLIS_PER_UNIT);

        if ((this.flags & 0x100) == 256) {
          this.devMajor = buffer.readInt();
        }
      }

      if ((this.flags & 0x10) == 16) {
        this.accessTime = (buffer.readLong() * MILLIS_PER_UNIT);

        if ((this.flags & 0x100) == 256) {
          this.devMinor = buffer.readInt();
        }
      }

      if ((this.flags & 0x20) == 32) {
        this.dataSize = (buffer.readLong() * MILLIS_PER_UNIT);

        if ((this.flags & 0x100) == 256) {
          this.extra = buffer.readInt();
        }
      }

      // The 0x8000 long and its optional int are consumed only to keep the read position in step;
      // their values are dropped.
      if ((this.flags & 0x8000) == 32768) {
        buffer.readLong();

        if ((this.flags & 0x100) == 256) {
          buffer.readInt();
        }
      }
    }

    if ((version >= 4) && ((this.flags & 0x40) == 64)) {
      this.linkName = buffer.readString();
    }
    if ((version >= 5) && ((this.flags & 0x200) == 512)) {
      this.extraCount = buffer.readInt();

      if (version >= 6) {
        this.extraOffset = buffer.readInt();
      }
    }
    if (version >= 6) {
      if ((this.flags & 0x800) == 2048) {
        this.checksum = buffer.readShort();
      }
      if ((this.flags & 0x1000) == 4096) {
        this.magic = buffer.readString();
      }
      if ((this.flags & 0x2000) == 8192) {
        this.chunkCount = buffer.readInt();
      }
      if ((this.flags & 0x4000) == 16384) {
        this.prefix = buffer.readString();
      }
    }
    // Bit 31 makes the flag word negative, hence the compare with Integer.MIN_VALUE. It introduces
    // a count followed by that many string pairs, which are read and discarded; a count of zero or
    // less reads nothing more.
    if ((this.flags & 0x80000000) == -2147483648) {
      int l = buffer.readInt();
      for (int i = 0; i < l; i++)
      {
        buffer.readString();
        buffer.readString();
      }
    }
  }

  /**
   * The local flags is the field masked to the bits the target format can carry (0xF, 0x1FD, 0x3FD
   * or 0x7BFD), and every later test uses that masked copy, so a field whose bit is masked off is
   * omitted. None of the masks keeps 0x400, 0x8000 or bit 31, so those sections can be read but
   * are never written.
   */
  public void writeHeader(ByteBuffer2 buffer, int version)
  {
    int flags = 0;

    if (version >= 6) {
      flags = this.flags & 0x7BFD;
    }
    else if (version >= 5) {
      flags = this.flags & 0x3FD;
    }
    else if (version >= 4)
      flags = this.flags & 0x1FD;
    else {
      flags = this.flags & 0xF;
    }
    buffer.writeInt(flags);

    if (version >= 4) {
      buffer.writeShort(this.version);
    }

    if ((flags & 0x1) == 1) {
      buffer.writeLong(this.size);
    }

    if (version < 4) {
      if ((flags & 0x2) == 2) {
        // Empty ids are replaced in the entry itself, so after this call getUserId returns "0". A
        // non-numeric id such as "abc" fails to parse and is written as 0.
        if (this.userId.length() == 0) {
          this.userId = "0";
        }

        if (this.groupId.length() == 0) {
          this.groupId = "0";
        }

        try
        {
          buffer.writeInt(Integer.parseInt(this.userId));
        } catch (Exception e) {
          buffer.writeInt(0);
        }
        try
        {
          buffer.writeInt(Integer.parseInt(this.groupId));
        } catch (Exception e) {
          buffer.writeInt(0);
        }
      }
    } else if ((flags & 0x80) == 128) {
      buffer.writeString(this.userId);
      buffer.writeString(this.groupId);
    }

    if ((flags & 0x4) == 4) {
      buffer.writeInt(this.mode);
    }

    if (version < 4) {
      if ((flags & 0x8) == 8) {
        // Division truncates, so 1,700,999 / 1000 writes 1700; for formats before 4 the int cast
        // also narrows the result to 32 bits.
        buffer.writeInt((int)(this.modTime / MILLIS_PER_UNIT));

        buffer.writeInt((int)(this.dataSize / MILLIS_PER_UNIT));
      }
    }
    else {
      if ((flags & 0x8) == 8) {
        buffer.writeLong(this.modTime / MILLIS_PER_UNIT);

        if ((flags & 0x100) == 256) {
          buffer.writeInt(this.devMajor);
        }

      }

      if ((flags & 0x10) == 16) {
        buffer.writeLong(this.accessTime / MILLIS_PER_UNIT);

        if ((flags & 0x100) == 256) {
          buffer.writeInt(this.devMinor);
        }

      }

      if ((flags & 0x20) == 32) {
        buffer.writeLong(this.dataSize / MILLIS_PER_UNIT);

        if ((flags & 0x100) == 256) {
          buffer.writeInt(this.extra);
        }

      }

    }

    if ((version >= 4) && ((flags & 0x40) == 64)) {
      buffer.writeString(this.linkName);
    }
    if ((version >= 5) && ((flags & 0x200) == 512)) {
      buffer.writeInt(this.extraCount);
      if (version >= 6) {
        buffer.writeInt(this.extraOffset);
      }
    }
    if (version >= 6) {
      if ((flags & 0x800) == 2048) {
        buffer.writeShort(this.checksum);
      }
      if ((flags & 0x1000) == 4096) {
        buffer.writeString(this.magic);
      }
      if ((flags & 0x2000) == 8192) {
        buffer.writeInt(this.chunkCount);
      }
      if ((flags & 0x4000) == 16384)
        buffer.writeString(this.prefix);
    }
  }

  /**
   * Starts from "-rwxrwxrwx" and puts 'd' (byte 100) first when the entry is sparse or its version
   * is 2. It then tests the nine permission bits from 0400 down to 01 and replaces the matching
   * character with '-' (byte 45) when a bit is clear. For mode 0755 (493) the result is
   * "-rwxr-xr-x".
   */
  public String getModeString()
  {
    byte[] s = ByteUtil.toBytes("-rwxrwxrwx");

    if ((this.sparse) || (getVersion() == 2)) {
      s[0] = 100;
    }

    int c = 256;
    for (int i = 1; c > 0; i++) {
      if ((c & this.mode) != c) {
        s[i] = 45;
      }
      c /= 2;
    }
    return ByteUtil.toText(s);
  }

  public int getFlags()
  {
    return this.flags;
  }

  public void setFlags(int value)
  {
    this.flags = value;
  }

  public long getModTime()
  {
    return this.modTime;
  }

  public void setModTime(long value)
  {
    this.modTime = value;
  }

  public int getDevMajor()
  {
    return this.devMajor;
  }

  public void setDevMajor(int value)
  {
    this.devMajor = value;
  }

  public String getLinkName()
  {
    return this.linkName;
  }

  public void setLinkName(String value)
  {
    this.linkName = value;
  }

  public long getChangeTime()
  {
    return this.changeTime;
  }

  public void setChangeTime(long value)
  {
    this.changeTime = value;
  }

  public int getExtraCount()
  {
    return this.extraCount;
  }

  public void setExtraCount(int value)
  {
    this.extraCount = value;
  }

  public int getExtraOffset()
  {
    return this.extraOffset;
  }

  public void setExtraOffset(int value)
  {
    this.extraOffset = value;
  }

  public long getAccessTime()
  {
    return this.accessTime;
  }

  public void setAccessTime(long value)
  {
    this.accessTime = value;
  }

  public int getChunkCount()
  {
    return this.chunkCount;
  }

  public void setChunkCount(int value)
  {
    this.chunkCount = value;
  }

  public long getSize()
  {
    return this.size;
  }

  public void setSize(long value)
  {
    this.size = value;
  }

  public int getVersion()
  {
    return this.version;
  }

  public void setVersion(int value)
  {
    this.version = value;
  }

  public String getGroupId()
  {
    return this.groupId;
  }

  public void setGroupId(String value)
  {
    this.groupId = value;
  }

  public boolean isSparse()
  {
    return this.sparse;
  }

  public int getExtra()
  {
    return this.extra;
  }

  public void setExtra(int value)
  {
    this.extra = value;
  }

  /**
   * Renders mode in base 8, so 493 gives "755".
   */
  public String getOctalMode()
  {
    return Integer.toOctalString(this.mode);
  }

  /**
   * An empty value resets mode to 0. Otherwise the text is parsed in base 8, so "755" gives 493,
   * and a digit 8 or 9 throws NumberFormatException.
   */
  public void setOctalMode(String value)
  {
    if (ByteUtil.isEmpty(value)) {
      this.mode = 0;
      return;
    }
    this.mode = Integer.parseInt(value, 8);
  }

  public int getChecksum()
  {
    return this.checksum;
  }

  public void setChecksum(int value)
  {
    this.checksum = value;
  }

  public String getMagic()
  {
    return this.magic;
  }

  public void setMagic(String value)
  {
    this.magic = value;
  }

  public int getMode()
  {
    return this.mode;
  }

  public void setMode(int value)
  {
    this.mode = value;
  }

  public int getDevMinor()
  {
    return this.devMinor;
  }

  public void setDevMinor(int value)
  {
    this.devMinor = value;
  }

  public String getUserId()
  {
    return this.userId;
  }

  public void setUserId(String value)
  {
    this.userId = value;
  }

  public long getDataSize()
  {
    return this.dataSize;
  }

  public void setDataSize(long value)
  {
    this.dataSize = value;
  }

  public String getPrefix()
  {
    return this.prefix;
  }

  public void setPrefix(String value)
  {
    this.prefix = value;
  }

  // The names of the SFTP attributes, as the server's events use them: the permissions are the
  // mode, the owner the user id, the allocation size the long read under flag 0x400 (changeTime),
  // the modification time the one under 0x20 (dataSize), and the attribute bits and their valid
  // mask the ints under 0x200 (extraCount, extraOffset).

  public int getPermissions() { return getMode(); }

  public void setPermissions(int value) { setMode(value); }

  public String getOwnerId() { return getUserId(); }

  public void setOwnerId(String value) { setUserId(value); }

  /**
   * changeTime is filled only when reading format 6 with flag 0x400, and writeHeader never writes
   * it back.
   */
  public long getAllocationSize() { return getChangeTime(); }

  public void setAllocationSize(long value) { setChangeTime(value); }

  /**
   * dataSize already holds the read value multiplied by MILLIS_PER_UNIT.
   */
  public long getModifiedTime() { return getDataSize(); }

  public void setModifiedTime(long value) { setDataSize(value); }

  public int getAttributes() { return getExtraCount(); }

  public void setAttributes(int value) { setExtraCount(value); }

  public int getAttributesMask() { return getExtraOffset(); }

  public void setAttributesMask(int value) { setExtraOffset(value); }

  /**
   * Object.clone copies the fields one by one, so the copy shares the same String references as
   * the original.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
