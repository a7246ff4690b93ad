package GardeZa;

/**
 * Name ::= CHOICE { rdnSequence RDNSequence }, the issuer or subject of a certificate. It has no
 * tag of its own: it is written and read as its RDN sequence.
 */
class MetadataProvider extends AbstractSequence2 {

    RdnSequence3 inner = new RdnSequence3();

    public MetadataProvider() {
        expectedTag = 48;
    }

    @Override
    public void encodeTo(BerBuffer out) throws ErrorUtil {
        inner.encodeTo(out);
    }

    @Override
    public int decodeFrom(byte[] data, int pos) throws ErrorUtil {
        pos = inner.decodeFrom(data, pos);
        complete = inner.complete;
        return pos;
    }
}
