/*
 * Adds nothing to IndefiniteLengthDecoder and only gives it a distinct type.
 */
package GardeZa;

class ExtendedOptions extends IndefiniteLengthDecoder
{
}
