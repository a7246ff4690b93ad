/*
 * Declares an ObjectIdentifier2 subtype that adds no members.
 */
package GardeZa;

class PlaceholderStore
    extends ObjectIdentifier2
{
}
