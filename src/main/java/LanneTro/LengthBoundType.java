/*
 * Octet-string field that expects tag 0xa0 when constructed.
 */
package LanneTro;

class LengthBoundType extends OctetStringField {
    public LengthBoundType() {
        expectedTag = 0xa0;
    }
}
