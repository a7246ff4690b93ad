package LanneTro;

/**
 * Adds nothing to Asn1Value: the parameters of an algorithm identifier, an element of any type.
 */
class DefaultExtension2 extends Asn1Value {
}
