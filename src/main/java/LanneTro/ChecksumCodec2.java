package LanneTro;

/**
 * A tagged element whose content is kept as it is read: under an explicit tag the content is the
 * whole encoding of the inner element, and it is written back the same way.
 */
class ChecksumCodec2 extends Asn1Type
{
    public void setExplicitTag(int tag)
    {
        setTag(tag);
    }
}
