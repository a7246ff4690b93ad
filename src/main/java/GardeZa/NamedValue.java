/*
 * An immutable wrapper around one string, set at construction and read through the public field.
 */
package GardeZa;

class NamedValue {
    public final String value;

    public NamedValue(String v) {
        value = v;
    }
}
