/*
 * Writes its content bytes as one DER element under tag 2, the INTEGER tag.
 */
package LanneTro;

class NsRecordWriter extends BerDecoder {
    public NsRecordWriter() {
        super();
        expectedTag = 2;
    }

    @Override
    public void encodeTo(DerWriter3 w) throws ConfigException {
        w.writeBytesWithTag(content, expectedTag);
    }
}
