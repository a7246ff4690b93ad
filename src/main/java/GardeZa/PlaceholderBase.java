/*
 * Package-private FieldEncoder subclass that adds no members of its own.
 */
package GardeZa;

class PlaceholderBase extends FieldEncoder
{
}
