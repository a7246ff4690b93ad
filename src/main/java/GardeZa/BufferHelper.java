package GardeZa;

/**
 * Adds nothing to ObjectIdentifier; it exists as a separate type name.
 */
class BufferHelper extends ObjectIdentifier {
}
