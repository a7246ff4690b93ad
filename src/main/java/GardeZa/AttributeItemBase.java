package GardeZa;

/**
 * Adds no members to its base class.
 */
class AttributeItemBase extends SignatureAlgorithm {
}
