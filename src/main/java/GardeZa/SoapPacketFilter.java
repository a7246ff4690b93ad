/*
 * Encodes and decodes a tag-48 sequence that holds a header part, a body part and an optional
 * extension part, in that order. encodeTo writes the parts into an inner buffer, leaves the
 * extension out unless it is marked present, and appends that buffer wrapped under tag 48.
 * decodeContent passes the buffer to each part in turn and stops with the position reached
 * whenever the header or body is not yet complete. It decides only once, by peeking at the next
 * byte, whether the extension is there.
 */
package GardeZa;

class SoapPacketFilter extends AbstractSequence2 {
    DefaultGroup headerFilter = new DefaultGroup();
    ContentInfoParser2 bodyFilter = new ContentInfoParser2();
    OptionalSequence extensionFilter = new OptionalSequence();
    private boolean initialized = false;

    public SoapPacketFilter() {
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(BerBuffer buffer) throws ErrorUtil {
        BerBuffer contentBuffer = new BerBuffer();
        this.headerFilter.encodeTo(contentBuffer);
        this.bodyFilter.encodeTo(contentBuffer);
        if (this.extensionFilter.isPresent()) {
            this.extensionFilter.encodeTo(contentBuffer);
        }
        contentBuffer.setTag(this.expectedTag);
        buffer.appendBytes(contentBuffer.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] buffer, int position) {
        int newPos = this.headerFilter.decode(buffer, position);
        // An incomplete header returns the position reached so far, and the body is not touched.
        if (!this.headerFilter.complete) {
            return newPos;
        }
        newPos = this.bodyFilter.decode(buffer, newPos);
        if (!this.bodyFilter.complete) {
            return newPos;
        }
        // The presence check runs only once. If no byte is available yet, it returns without
        // deciding, so the check happens on a later call.
        if (!this.initialized) {
            if (newPos >= buffer.length) {
                return newPos;
            }
            this.checkFirstByte(buffer, newPos);
        }
        if (this.extensionFilter.isPresent()) {
            newPos = this.extensionFilter.decode(buffer, newPos);
        }
        return this.skipEoc(buffer, newPos);
    }

    private void checkFirstByte(byte[] buffer, int position) {
        int firstByte = this.readUnsigned(buffer, position);
        // 48 is the constructed SEQUENCE tag; any other byte leaves the extension marked absent.
        if (firstByte == 48) {
            this.extensionFilter.setPresent(true);
        }
        this.initialized = true;
    }
}
