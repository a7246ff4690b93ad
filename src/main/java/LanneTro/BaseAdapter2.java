package LanneTro;

/**
 * Adds no members to Asn1Object.
 */
class BaseAdapter2 extends Asn1Object {
}
