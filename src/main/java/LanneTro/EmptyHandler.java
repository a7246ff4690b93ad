/*
 * Declares a subclass of OctetStringValue that adds no members of its own.
 */
package LanneTro;

class EmptyHandler extends OctetStringValue {

}
