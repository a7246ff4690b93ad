package LanneTro;

/**
 * Walks the items of a collection: advance moves to the next item and tells whether there was
 * one, getCurrent gives the item advance moved to.
 */
interface KeyEnumerator {

    boolean advance();

    Object getCurrent();

    // Callers use these names as well, handed on to the two members above.

    default boolean hasMoreElements() { return advance(); }

    default Object nextElement() { return getCurrent(); }
}
