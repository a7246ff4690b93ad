/*
 * Subclass of IndefiniteLengthDecoder that adds no members, so it behaves exactly like its parent.
 */
package GardeZa;

class EmptyCommand extends IndefiniteLengthDecoder {
}
