/*
 * ValueField subclass whose constructor fixes the tag and value type to 12 and 4.
 */
package LanneTro;

class DefaultBlockSettings extends ValueField {

    public DefaultBlockSettings() {
        super();
        setTagAndValueType(12, 4);
    }
}
