/*
 * Encodes and decodes a SEQUENCE (tag 0x30) whose elements come in a fixed order: ver, alg, data1,
 * an optional [0] data2, alg2, alg3 and an optional [1] data3. Decoding moves one position through
 * the content bytes, field by field, and returns early as soon as a field reports it is not
 * complete. Two flags record whether each optional element's tag has already been probed, so that
 * probe is not repeated.
 */
package GardeZa;

class ContextTaggedSequence extends AsnDecoder {
    IntegerField ver = new IntegerField();
    SignerIdentifier alg = new SignerIdentifier();
    DefaultMedium data1 = new DefaultMedium();

    CsrAttributes data2 = new CsrAttributes();
    AlgorithmIdentifier alg2 = new DefaultMedium();
    SignatureValue alg3 = new SignatureValue();
    ScheduledTask data3 = new ScheduledTask();

    //辅助字段
    private boolean seenA0Tag = false;
    /**
     * Set once the first byte after alg3 has been probed for the [1] element.
     */
    private boolean seenA1Tag = false;

    public ContextTaggedSequence() {
        expectedTag = 0x10 + 0x20;
        // Both optional elements start absent, so encodeTo leaves them out until they are marked
        // present.
        data2.setPresent(false);
        data3.setPresent(false);

        data2.expectedTag = 0x20 + 0x80;
        // 0xA0 and 0xA1 are the context-specific constructed tags [0] and [1].
        data3.tag = 0x20 + 0x80 + 0x1;
    }

    @Override
    public void encodeTo(DerBuffer encodingBuffer) throws ProtocolException {
        DerBuffer innerBuffer = new DerBuffer();
        ver.encodeTo(innerBuffer);
        alg.encodeTo(innerBuffer);
        data1.encodeTo(innerBuffer);

        if (data2.isPresent() == true) {
            data2.setTag(0xA0);
            data2.encodeTo(innerBuffer);
        }

        alg2.encodeTo(innerBuffer);
        alg3.encodeTo(innerBuffer);
        if (data3.isPresent() == true) {
            data3.setTag(0xA1);
            data3.encodeTo(innerBuffer);
        }

        innerBuffer.setEncodeTag(expectedTag);
        encodingBuffer.appendEncoded(innerBuffer.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] contextValue, int currPos) {
        currPos = ver.decode(contextValue, currPos);
        if (ver.complete == false) {
            return currPos;
        }
        currPos = alg.decode(contextValue, currPos);
        if (alg.complete == false) {
            return currPos;
        }
        currPos = data1.decode(contextValue, currPos);
        if (data1.complete == false) {
            return currPos;
        }
        // optional [0] element
        if (seenA0Tag == false) {
            // With no bytes left after data1, the method returns without probing. seenA0Tag stays
            // false and nothing after data1 is decoded.
            if (currPos >= contextValue.length) {
                return currPos;
            }
            detectOptionalHeader(contextValue, currPos);
        }
        if (data2.isPresent() == true) {
            currPos = data2.decode(contextValue, currPos);
        }
        currPos = alg2.decode(contextValue, currPos);
        if (alg2.complete == false) {
            return currPos;
        }
        currPos = alg3.decode(contextValue, currPos);
        if (alg3.valid == false) {
            return currPos;
        }
        // optional [1] element
        if (currPos < contextValue.length) {
            if (seenA1Tag == false) {
                // The test masks the byte with 0xA0, so any tag with both the 0x80 and 0x20 bits
                // set counts as present, for example 0xA1.
                detectOptionalFooter(contextValue, currPos);
            }
            if (data3.isPresent() == true) {
                currPos = data3.decode(contextValue, currPos);
            }
        }
        return skipEndOfContents(contextValue, currPos);
    }

    protected void detectOptionalHeader(byte[] bytes, int newPos) {
        if (readByte(bytes, newPos) == 0xA0) {
            data2.setPresent(true);
        } else {
            data2.setPresent(false);
        }
        seenA0Tag = true;
    }

    protected void detectOptionalFooter(byte[] bytes, int newPos2) {
        if (((readByte(bytes, newPos2) & 0xA0)) == 0xA0) {
            data3.setPresent(true);
        } else {
            data3.setPresent(false);
        }
        seenA1Tag = true;
    }
}
