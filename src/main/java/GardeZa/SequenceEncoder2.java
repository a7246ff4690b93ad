/*
 * Encodes and decodes a constructed element holding an IntegerField, a ContentInfo2 and an
 * optional Pkcs12Mac. Encoding always writes the first two and writes the third only when it is
 * marked present. Decoding reads them in order and returns early at an incomplete child. Before
 * the optional part it reads the byte at the current position once and marks the part present when
 * that byte is 48; flagRead keeps this check from repeating.
 */
package GardeZa;

class SequenceEncoder2 extends AsnDecoder {
    IntegerField versionEncoder = new IntegerField();
    ContentInfo2 serialEncoder = new ContentInfo2();
    Pkcs12Mac optionalFlag = new Pkcs12Mac();
    private boolean flagRead = false;

    public SequenceEncoder2() {
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerBuffer writer) throws ProtocolException {
        DerBuffer temp = new DerBuffer();
        versionEncoder.encodeTo(temp);
        serialEncoder.encodeTo(temp);
        if (optionalFlag.isPresent()) {
            optionalFlag.encodeTo(temp);
        }
        temp.setEncodeTag(expectedTag);
        writer.appendEncoded(temp.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        int pos = offset;
        pos = versionEncoder.decode(data, pos);
        if (!versionEncoder.complete) {
            return pos;
        }
        pos = serialEncoder.decode(data, pos);
        if (!serialEncoder.complete) {
            return pos;
        }
        if (!flagRead) {
            // With no bytes left after the second child, the optional part stays unchecked and
            // absent.
            if (pos >= data.length) {
                return pos;
            }
            checkFirstByte(data, pos);
        }
        if (optionalFlag.isPresent()) {
            pos = optionalFlag.decode(data, pos);
            if (!optionalFlag.complete) {
                return pos;
            }
        }
        return skipEndOfContents(data, pos);
    }

    // Marks the optional element as present when the next tag is 48.
    private void checkFirstByte(byte[] data, int pos) {
        int first = readByte(data, pos);
        if (first == 48) {
            optionalFlag.setPresent(true);
        }
        flagRead = true;
    }
}
