package LanneTro;

class IntegerColumnType extends AbstractParamSet {

    public IntegerColumnType() {
        super();
        // Sets the column type to 23 with width 4 and the flag false.
        configure(23, 4, false);

        // size is set after configure, so it replaces whatever configure stored.
        size = 3;
    }
}
