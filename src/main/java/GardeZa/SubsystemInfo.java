package GardeZa;

/**
 * One subsystem of the session's list, as the session reads it: its identifier, name and
 * description, size, owner, path and time, label, kind, format, flags, state and level.
 * ConnectionSettings6 hands these out by index.
 */
class SubsystemInfo
{
  String id = "";
  String name = "";
  String description = "";
  long size = 0;
  boolean flagged = false;
  String type = "";
  String owner = "";
  String path = "";
  long time = 0;
  String label = "";
  String kind = "";
  String format = "";
  int flags = 0;
  String state = "";
  int level = 0;

  public String getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  public long getSize()
  {
    return size;
  }

  public boolean isFlagged()
  {
    return flagged;
  }

  public String getType()
  {
    return type;
  }

  public String getOwner()
  {
    return owner;
  }

  public String getPath()
  {
    return path;
  }

  public long getTime()
  {
    return time;
  }

  public String getLabel()
  {
    return label;
  }

  public String getKind()
  {
    return kind;
  }

  public String getFormat()
  {
    return format;
  }

  public int getFlags()
  {
    return flags;
  }

  public String getState()
  {
    return state;
  }

  public int getLevel()
  {
    return level;
  }
}
