package GardeZa;

/**
 * One header of a JOSE header object: its name, its value and the JSON type the value is written
 * with (2, a string, by default).
 */
class HeaderEntry
{
  private String name = "";
  private String value = "";
  private int type = 2;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public int getType()
  {
    return type;
  }

  public void setType(int type)
  {
    this.type = type;
  }
}
