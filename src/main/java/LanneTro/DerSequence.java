/*
 * Encodes and decodes a DER SEQUENCE (tag 48, 0x30) holding three fields in fixed order: a version
 * field, a name field and a tagged content field. encode writes the fields into a scratch
 * BerCodec, tags it and appends its encoding to the output. decodeContent reads the fields back
 * and stops at the first one that fails to decode.
 */
package LanneTro;

class DerSequence extends CodecBase
{

    OidDecoder versionField = new OidDecoder();

    AlgorithmParser nameField = new AlgorithmParser();

    ByteStreamEncoder contentSequence = null;

    public DerSequence()
    {
        super();
        this.tag = 48;
        this.contentSequence = new ByteStreamEncoder();
        // 128 is 0x80, a context-specific [0] tag in primitive form.
        this.contentSequence.setTag(128);
    }

    public DerSequence(TagInfo tagInfo)
    {
        super();
        this.tag = 48;
        this.contentSequence = new ByteStreamEncoder(tagInfo);
        // 160 is 0xA0, the constructed form of the same [0] tag.
        this.contentSequence.setTag(160);
    }

    @Override
    public void encode(BerCodec output) throws DriverException
    {
        BerCodec content = new BerCodec();
        this.versionField.encodeTo(content);
        this.nameField.encodeTo(content);
        // Fields are encoded in the same order decodeContent reads them: version, name, content.
        this.contentSequence.write(content);
        content.setTag(this.tag);
        output.appendData(content.encode());
    }

    @Override
    protected int decodeContent(byte[] data, int offset)
    {
        offset = this.versionField.decode(data, offset);
        // On a failed field, the offset reached so far is returned and finishDecode is skipped,
        // leaving the object partly decoded.
        if (!this.versionField.decoded) {
            return offset;
        }
        offset = this.nameField.decode(data, offset);
        if (!this.nameField.decoded) {
            return offset;
        }
        offset = this.contentSequence.decode(data, offset);
        if (!this.contentSequence.decoded) {
            return offset;
        }
        return finishDecode(data, offset);
    }
}
