package GardeZa;

/**
 * One tag of the session's list: its name, alias, level, group and value. ConnectionSettings6
 * hands these out by index.
 */
class TagInfo
{
  String name = "";
  String alias = "";
  int level = 0;
  String group = "";
  String tag = "";

  public String getName()
  {
    return name;
  }

  public String getAlias()
  {
    return alias;
  }

  public int getLevel()
  {
    return level;
  }

  public String getGroup()
  {
    return group;
  }

  public String getTag()
  {
    return tag;
  }
}
