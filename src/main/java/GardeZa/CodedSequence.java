package GardeZa;

/**
 * Attribute whose type code is fixed at 0x11.
 */
class CodedSequence extends ItemAttribute {
    public CodedSequence() {
        setType(0x11);
    }

    /** Empties the range: start and end both go back to 0. */
    public void reset() {
        setRange(0, 0);
    }
}
