/*
 * Wraps an object array, kept as the same array reference, as a record with type code 209.
 */
package LanneTro;

final class ArrayValue extends TypedRecord {
    public final Object[] values;

    public ArrayValue(Object[] values) {
        super((byte)209);
        this.values = values;
    }
}
