/*
 * Adds nothing to OidDecoder and inherits all of its behaviour unchanged.
 */
package GardeZa;

class DefaultStreamHandler extends OidDecoder {
}
