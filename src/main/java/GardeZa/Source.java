/*
 * Forward-only iteration contract: hasNext tells whether next can return another element.
 */
package GardeZa;

interface Source {
   boolean hasNext();

   Object next();
}
