/*
 * Attribute whose type is set to 0x11 when it is constructed.
 */
package GardeZa;

class CodedSequence extends BaseAttribute {
    public CodedSequence() {
        setType(0x11);
    }
}
