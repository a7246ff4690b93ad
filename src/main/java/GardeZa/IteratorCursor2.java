/*
 * Adapts an Iterator to Source, where hasNext does the advancing.
 */
package GardeZa;

import java.util.Iterator;

class IteratorCursor2 implements Source
{

  private Iterator iterator = null;
  private Object current = null;

  IteratorCursor2(Iterator iterator)
  {
    this.iterator = iterator;
  }

  /**
   * Advances and caches the element; next only returns it, so each hasNext call consumes one item.
   */
  @Override
  public boolean hasNext()
  {
    if (iterator.hasNext() == false)
      return false;

    current = iterator.next();
    return true;
  }

  @Override
  public Object next() {return current;}
}
