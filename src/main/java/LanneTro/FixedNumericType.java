package LanneTro;

class FixedNumericType extends ValueField {
    public FixedNumericType() {
        // Meaning of these values lives in ValueField.
        setSubpacketAndValueType(2, 2, false);
        indent = 3;
    }
}
