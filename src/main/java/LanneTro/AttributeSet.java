package LanneTro;

/**
 * The SET OF attributes of a bag: SetOfAttributeValues under the name the bag structures use.
 */
class AttributeSet extends SetOfAttributeValues {
}
