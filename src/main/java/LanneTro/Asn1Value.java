package LanneTro;

/**
 * An element of any type, kept as it is read: the tag is not checked, and the tag read is the one
 * it is written back with.
 */
class Asn1Value extends Asn1Object
{
    public Asn1Value()
    {
        setCheckTag(false);
    }

    @Override
    protected void onComplete()
    {
        adoptTag();
    }
}
