package GardeZa;

/**
 * Forward-only walk over a collection: advance moves to the next item and getCurrent returns it.
 */
interface Enumeration2
{
	boolean advance();

	Object getCurrent();
}
