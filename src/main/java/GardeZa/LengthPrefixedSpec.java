package GardeZa;

class LengthPrefixedSpec extends EventQueueBase {
    public LengthPrefixedSpec() {
        // All configuration is fixed here. Only kind is set directly.
        configure(25, 5, false);
        this.mode = 3;
    }
}
