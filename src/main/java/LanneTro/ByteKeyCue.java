/*
 * Record type that passes the fixed type code -82 to its base.
 */
package LanneTro;

final class ByteKeyCue extends TypedRecord {
    protected ByteKeyCue() {
        super((byte)-82);
    }
}
