package LanneTro;

class FixedNumericType extends AbstractParamSet {
    public FixedNumericType() {
        // Meaning of these values lives in AbstractParamSet.
        configure(2, 2, false);
        typeCode = 3;
    }
}
