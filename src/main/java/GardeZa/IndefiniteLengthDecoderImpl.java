/*
 * Package-private subclass adding nothing to IndefiniteLengthDecoder.
 */
package GardeZa;

class IndefiniteLengthDecoderImpl extends IndefiniteLengthDecoder {
}
