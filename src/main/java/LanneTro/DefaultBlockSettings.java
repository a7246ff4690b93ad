package LanneTro;

class DefaultBlockSettings extends AbstractParamSet {

    public DefaultBlockSettings() {
        super();
        // Fixes the default sizes as 12 and 4 for every new instance.
        setSizes(12, 4);
    }
}
