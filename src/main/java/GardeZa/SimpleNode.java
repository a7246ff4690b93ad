package GardeZa;

/**
 * The content type of a PKCS #7 ContentInfo: an object identifier.
 */
class SimpleNode extends OidDecoder {
    /** The object identifier read, as the content type. */
    String contentType;

    @Override
    public void postDecode() {
        super.postDecode();
        contentType = oid;
    }
}
