/*
 * Encodes and decodes a constructed element, tagged 48 by default, holding an object identifier
 * followed by an optional parameters element. encode writes the identifier and, if present, the
 * parameters into a scratch writer, wraps that with the tag and appends the bytes. decodeContent
 * reads the identifier first, checks once whether parameters follow, then picks the parameters
 * decoder from the identifier's dotted value before decoding them and ending the element.
 */
package GardeZa;

class IndefiniteLengthDecoder extends ByteFilter2 {
    OidDecoder tagDecoder;
    public ByteFilter2 contentDecoder;
    private boolean endMarkerSeen;

    public IndefiniteLengthDecoder() {
        tagDecoder = new OidDecoder();
        contentDecoder = new ByteFilter2();
        endMarkerSeen = false;
        tag = 48;
        contentDecoder.setRequired(false);
        contentDecoder.setPresent(true);
    }

    @Override
    public void encode(ByteWriter3 byteQueue) throws CodedException2 {
        ByteWriter3 berElement = new ByteWriter3();
        tagDecoder.encode(berElement);
        if (contentDecoder.isPresent()) {
            contentDecoder.encode(berElement);
        }
        berElement.wrap(tag);
        byteQueue.append(berElement.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] array, int n) {
        n = tagDecoder.decode(array, n);
        // Continues only after the whole identifier is read; for indefinite length it also needs
        // two more bytes, enough for an end-of-contents pair to be tested.
        if (tagDecoder.decoded && (!indefiniteLength || n + 1 < array.length)) {
            if (!endMarkerSeen) {
                // Runs once per element, since endMarkerSeen is set afterwards.
                checkEndMarker(tagDecoder.headerLength + tagDecoder.contentLength, array, n);
            }
            if (contentDecoder.isPresent()) {
                // the decoder for the parameters is chosen by the OID read before them
                if (contentDecoder.getClass() == ByteFilter2.class && !contentDecoder.headerRead) {
                    if (tagDecoder.oid.equals("1.2.840.113549.1.1.10")) {
                        contentDecoder = new PssParamsDecoder();
                    } else if (tagDecoder.oid.equals("1.2.840.10045.2.1")) {
                        contentDecoder = new OidDecoder();
                    } else if (tagDecoder.oid.equals("1.2.840.113549.1.1.7")) {
                        contentDecoder = new DigestInfoSequence();
                    } else if (tagDecoder.oid.equals("1.2.840.113549.1.1.9")) {
                        contentDecoder = new ByteArrayPacket();
                    } else if (contentDecoder.getClass() == ByteFilter2.class && !contentDecoder.headerRead && n < array.length) {
                        // other parameters (an IV, DSA domain parameters) are taken under whatever tag they have
                        contentDecoder.setTag(unsignedByteAt(array, n));
                    }
                }
                n = contentDecoder.decode(array, n);
                if (!contentDecoder.decoded) {
                    // Parameters are incomplete; the element is neither finished nor ended until
                    // they are.
                    return n;
                }
                contentDecoder.finish();
            }
            return endContent(array, n);
        }
        return n;
    }

    /**
     * Decides whether parameters exist. Indefinite length: two zero bytes at n2 mean the content
     * has already ended. Definite length: n is the bytes the identifier used, e.g. header 2 plus
     * content 7 is 9, and a content length of 9 leaves no room for parameters.
     */
    protected void checkEndMarker(final int n, final byte[] array, final int n2) {
        if (indefiniteLength) {
            if (byteAt(array, n2) == 0 && byteAt(array, n2 + 1) == 0) {
                contentDecoder.setPresent(false);
            }
        }
        else if (n >= contentLength) {
            contentDecoder.setPresent(false);
        }
        endMarkerSeen = true;
    }
}
