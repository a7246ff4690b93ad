package GardeZa;

/**
 * One entry reported by a session: its name, type, description, value, count and the time it
 * was recorded.
 */
public class EntryInfo
{
  private String name;
  private String type;
  private String description;
  private String value;
  private int count;
  private long timestamp;

  public EntryInfo(String name, String type, String description, String value, int count, long timestamp)
  {
    this.name = name;
    this.type = type;
    this.description = description;
    this.value = value;
    this.count = count;
    this.timestamp = timestamp;
  }

  public String getName()
  {
    return name;
  }

  public String getType()
  {
    return type;
  }

  public String getDescription()
  {
    return description;
  }

  public String getValue()
  {
    return value;
  }

  public int getCount()
  {
    return count;
  }

  public long getTimestamp()
  {
    return timestamp;
  }
}
