package LanneTro;

/**
 * Parameter set with fixed settings.
 */
class ShortCodeType
    extends ValueField {

    public ShortCodeType() {
        // The settings are fixed at construction, with type 3.
        setSubpacketAndValueType(10, 4, false);
        indent = 3;
    }
}
