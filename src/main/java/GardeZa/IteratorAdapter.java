/*
 * Adapts a java.util.Iterator to KeyEnumeration: moveNext advances and stores the element in
 * current for getCurrent, while hasNext and next use the same iterator, next going through
 * moveNext.
 */
package GardeZa;

import java.util.Iterator;

class IteratorAdapter implements KeyEnumeration
{
  private Iterator hasNext = null;
  private Object current = null;

  IteratorAdapter(Iterator it)
  {
    hasNext = it;
  }

  public boolean moveNext()
  {
    if (!hasNext.hasNext())
      return false;

    current = hasNext.next();
    return true;
  }

  public Object getCurrent()
  {
    return current;
  }

  public boolean hasNext()
  {
    return hasNext.hasNext();
  }

  public Object next()
  {
    moveNext();
    return getCurrent();
  }
}
