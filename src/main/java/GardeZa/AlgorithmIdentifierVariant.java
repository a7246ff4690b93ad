/*
 * Declares no members, so it behaves exactly like IndefiniteLengthDecoder.
 */
package GardeZa;

class AlgorithmIdentifierVariant extends IndefiniteLengthDecoder {
}
