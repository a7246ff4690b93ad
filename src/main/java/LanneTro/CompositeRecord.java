/*
 * Packs five fields into one byte array in a fixed order: id, payload, status, extra and tail,
 * with each array preceded by its length.
 */
package LanneTro;

class CompositeRecord {
    public int id = 0;
    public byte[] payload;
    public int status = 0;
    public byte[] extra;
    public byte[] tail;

    public CompositeRecord() {
    }

    public byte[] serialize() {
        ByteArrayBuffer buf = new ByteArrayBuffer();
        buf.writeInt(this.id);
        // A null array counts as length 0 and adds no bytes, so null and empty arrays serialize
        // identically.
        int len = this.payload == null ? 0 : this.payload.length;
        buf.writeInt(len);
        if (len > 0) {
            buf.writeBytes(this.payload);
        }

        buf.writeInt(this.status);
        len = this.extra == null ? 0 : this.extra.length;
        buf.writeInt(len);
        if (len > 0) {
            buf.writeBytes(this.extra);
        }

        len = this.tail == null ? 0 : this.tail.length;
        buf.writeInt(len);
        if (len > 0) {
            buf.writeBytes(this.tail);
        }

        return buf.toByteArray();
    }
}
