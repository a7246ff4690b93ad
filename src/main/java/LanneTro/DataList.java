package LanneTro;

import java.util.ArrayList;

/**
 * A list of strings in the order they were added, such as the tokens of a path or the
 * references of a signature.
 */
public class DataList extends ArrayList<String>
{
  /**
   * The number of strings in the list.
   */
  public int count()
  {
    return size();
  }
}
