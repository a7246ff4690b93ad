/*
 * Record type whose only setting is typeCode 22, assigned on construction.
 */
package GardeZa;

class TextFieldType extends BaseRecordType {
    public TextFieldType() {
        typeCode = 22;
    }
}
