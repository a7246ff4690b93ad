/*
 * Adapts a java.util.Iterator to KeyEnumerator by caching the element each advance call fetches.
 */
package LanneTro;

import java.util.Iterator;

class IteratorReader implements KeyEnumerator {

    private Iterator iterator = null;

    IteratorReader(Iterator iterator) {
        this.iterator = iterator;
    }

    private Object current = null;

    /**
     * At the end it returns false and keeps the last element; before the first advance, getCurrent
     * returns null.
     */
    public boolean advance() {

        if (!this.iterator.hasNext())
            return false;
        current = this.iterator.next();
        return true;
    }

    public Object getCurrent() {
        return current;
    }

}
