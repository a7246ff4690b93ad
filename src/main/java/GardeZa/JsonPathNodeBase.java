package GardeZa;

/**
 * Holds no members of its own.
 */
class JsonPathNodeBase extends AsnDecoder {
} // Class JsonPathNodeBase
