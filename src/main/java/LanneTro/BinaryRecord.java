/*
 * Writes a record as one flat byte sequence in a fixed order: version, payload, flags, header,
 * then trailer. Each byte array is preceded by its length as an int, so a reader must take the
 * fields in this same order.
 */
package LanneTro;

class BinaryRecord {
  public int version = 0;
  
  public byte[] payload;
  
  public int flags = 0;
  
  public byte[] header;
  
  public byte[] trailer;
  
  public byte[] serialize() {
    BerByteBuffer bbb = new BerByteBuffer();
    bbb.writeInt(this.version);
    // A null array is written as length 0 with no bytes after it, so null and empty arrays
    // serialize the same way.
    int n = (this.payload == null) ? 0 : this.payload.length;
    bbb.writeInt(n);
    if (n > 0)
      bbb.write(this.payload); 
    bbb.writeInt(this.flags);
    n = (this.header == null) ? 0 : this.header.length;
    bbb.writeInt(n);
    if (n > 0)
      bbb.write(this.header); 
    n = (this.trailer == null) ? 0 : this.trailer.length;
    bbb.writeInt(n);
    if (n > 0)
      bbb.write(this.trailer); 
    return bbb.toByteArray();
  }
}
