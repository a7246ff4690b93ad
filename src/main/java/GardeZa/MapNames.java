package GardeZa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * The key names of a map, as a list that can be sorted and read by position.
 */
class MapNames
{
  private final ArrayList<String> names = new ArrayList<String>();

  public MapNames(Map map)
  {
    for (Object key : map.keySet())
      names.add(String.valueOf(key));
  }

  public void sort()
  {
    Collections.sort(names);
  }

  public int count()
  {
    return names.size();
  }

  public String getName(int index)
  {
    return names.get(index);
  }
}
