/*
 * Adapts an Iterator to AsyncResult. isDone takes the next element and returns true, or returns
 * false once the iterator is exhausted. next does the same advance, and getResult returns the
 * element most recently taken by either.
 */
package LanneTro;

import java.util.Iterator;

class IteratorAsyncResult implements AsyncResult { 
     private Iterator iterator = null;
     private Object current = null;
     IteratorAsyncResult (Iterator iterator)
     {
      this.iterator = iterator;
     }
     public boolean isDone() {
      if (!iterator.hasNext())
       return false;
      current =  iterator.next();
      return true;
     }
     public Object getResult() {
      return current;
     }
     public boolean hasNext() {
      return iterator.hasNext();
     }
     public boolean hasMore() {
      return hasNext();
     }
     public Object next() {
      current = iterator.next();
      return current;
     }
}
