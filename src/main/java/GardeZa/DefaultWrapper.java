/*
 * Adds nothing to CompositeValueCodec and inherits all its behaviour unchanged.
 */
package GardeZa;

class DefaultWrapper extends CompositeValueCodec {
}
