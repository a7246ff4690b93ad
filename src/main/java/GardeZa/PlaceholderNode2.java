/*
 * Package-private IntEncoder subtype that adds no members of its own.
 */
package GardeZa;

class PlaceholderNode2 extends IntEncoder {
}
