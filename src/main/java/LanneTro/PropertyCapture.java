/*
 * Record consumer that stores the named string property of each row it receives in value,
 * replacing any earlier value.
 */
package LanneTro;

class PropertyCapture
implements RecordConsumer {
    public String name;
    public String value;

    PropertyCapture() {
    }

    @Override
    public void accept(MetadataRow source) throws FunctionException {
        this.value = source.getStringProperty(this.name);
    }
}
