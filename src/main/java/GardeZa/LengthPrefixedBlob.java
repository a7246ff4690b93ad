/*
 * Reads and writes a record made of a 16-bit kind, a 16-bit length and that many payload bytes.
 * The package-private constructor parses the record from a Context3 stream, and encode produces
 * the same layout.
 */
package GardeZa;

class LengthPrefixedBlob
{

    public int kind = 0;

    public byte[] payload = TextConstants2.emptyBytes;


    LengthPrefixedBlob(Context3 das)
    {
        kind = das.readShort();
        int qLen = das.readShort();
        payload = das.readBytes(qLen);
    }


    public LengthPrefixedBlob()
    {
        kind = 0;
    }


    public LengthPrefixedBlob(int kind, byte[] payload)
    {
        this.kind = kind;
        this.payload = payload;
    }


    public byte[] encode()
    {
        ByteStream das = new ByteStream();
        das.writeShort(kind);
        // A null payload is written as length 0 with no bytes after it.
        int qLen = payload == null ? 0 : payload.length;
        das.writeShort(qLen);
        if (qLen > 0) {
            das.writeBytes(payload);
        }
        return das.toByteArray();
    }

}
