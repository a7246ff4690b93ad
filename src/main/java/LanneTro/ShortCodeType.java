package LanneTro;

/**
 * Parameter set with fixed settings.
 */
class ShortCodeType
    extends AbstractParamSet {

    public ShortCodeType() {
        // The settings are fixed at construction, with type 3.
        setup(10, 4, false);
        type = 3;
    }
}
