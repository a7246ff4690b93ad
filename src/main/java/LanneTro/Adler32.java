package LanneTro;

/**
 * OCTET STRING (tag 4): the content bytes under the tag. Subclasses of other string types set
 * their own tag.
 */
class Adler32 extends Asn1Type {
    public Adler32() {
        tag = 4;
    }
}
