/*
 * Encodes and decodes a tagged sequence holding a header, a body and a trailer, in that fixed
 * order, followed by an optional padding element tagged 160. Encoding writes the parts into a
 * content buffer and wraps them with the outer tag 48. Decoding reads the parts in the same order
 * and stops at the first one that is incomplete. Padding is detected by peeking at the next byte
 * once the three required parts are read.
 */
package GardeZa;

class RecordEncoder extends AbstractSequence2 {
    DefaultGroup header = new DefaultGroup();
    DefaultBase2 body = new DefaultBase2();
    ControlFrameBase trailer = new ControlFrameBase();
    AbstractSequence2 padding = new AbstractSequence2();
    /**
     * Records whether the padding marker has already been checked, so the peek happens at most
     * once.
     */
    private boolean paddingApplied;

    public RecordEncoder() {
        this.expectedTag = 48;
        this.paddingApplied = false;
        padding.setPresent(false);
        padding.expectedTag = 160;
    }

    @Override
    public void encodeTo(BerBuffer output) throws ErrorUtil {
        BerBuffer content = new BerBuffer();
        header.encodeTo(content);
        body.encodeTo(content);
        trailer.encodeTo(content);
        // Padding is written only when present, and it is retagged to 160 just before it is
        // encoded.
        if (padding.isPresent()) {
            padding.setTag(160);
            padding.encodeTo(content);
        }

        content.setTag(expectedTag);
        output.appendBytes(content.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] buf, int offset) {
        // limit is the offset just past this element's content.
        int limit = offset + this.contentLength;
        int next = offset;
        next = header.decode(buf, next);
        // An incomplete part returns the offset reached and skips all later parts.
        if (!header.complete) {
            return next;
        }

        next = this.body.decode(buf, next);
        if (!body.complete) {
            return next;
        }

        next = trailer.decode(buf, next);
        if (!trailer.complete) {
            return next;
        }

        // If no content is left after the trailer, the padding is absent and is not looked for.
        if (next == limit) {
            return finishDecode(buf, next);
        }

        // The optional padding element is detected once, by its tag
        if (!this.paddingApplied) {
            // If the buffer ends before the marker byte, the method returns without deciding
            // whether padding is present.
            if (next >= buf.length) {
                return next;
            }
            checkMarker(buf, next);
        }

        if (padding.isPresent()) {
            next = padding.decode(buf, next);
        }

        return finishDecode(buf, next);
    }

    private void checkMarker(byte[] buf, int next) {
        // A byte of 160 at the next offset marks the padding as present. The checked flag is set
        // either way.
        if (readByte(buf, next) == 160) {
            padding.setPresent(true);
        }
        this.paddingApplied = true;
    }
}
