package GardeZa;

/**
 * Walks the keys of a map: hasNext tells whether a key is left, next gives it and moves on.
 */
interface KeyEnumeration
{
  boolean hasNext();

  Object next();
}
