package GardeZa;

/**
 * The content type of a PKCS #7 ContentInfo: an object identifier.
 */
class SimpleNode extends OidDecoder {
    /** The object identifier read, as the content type. */
    String contentType;

    /** Where the element starts in the data read, and its whole length, header included. */
    int offset;
    int length;

    @Override
    public void postDecode() {
        super.postDecode();
        contentType = oid;
        offset = startIndex;
        // endIndex is exclusive: start 10 and end 25 give length 15.
        length = endIndex - startIndex;
    }
}
