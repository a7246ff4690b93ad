/*
 * Inherits everything from OctetStringField and adds nothing.
 */
package LanneTro;

class OctetStringValue2 extends OctetStringField {
}
