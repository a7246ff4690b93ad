package LanneTro;

/**
 * DER SEQUENCE (tag 0x30) made of a version field, an optional field and an octet string.
 */
class SequenceCodec extends AbstractEncoder
{
    ObjectIdentifier3 versionField;
    AbstractEncoder optionalField;
    OctetStringValue serialField;
    private boolean headerRead = false;

    public SequenceCodec()
    {
        versionField = new ObjectIdentifier3();
        optionalField = new AbstractEncoder();
        serialField = new OctetStringValue();
        k = 0x30;
        optionalField.b(1);
    }

    @Override
    public void a(DerEncoder os) throws Asn1Exception
    {
        DerEncoder asn1 = new DerEncoder();
        versionField.a(asn1);
        // The optional field is written only when it is flagged present.
        if (optionalField.c())
        {
            optionalField.a(asn1);
        }
        serialField.a(asn1);
        asn1.f(k);
        os.a(asn1.v());
    }

    @Override
    protected int a(byte[] data, int offset)
    {
        int p = versionField.b(data, offset);
        if (!versionField.t) return p;
        // The presence flag is read from the byte after the version field, and only once for each
        // instance.
        if (!headerRead)
        {
            // Stops if the data ends right after the version field.
            if (p >= data.length) return p;
            readOptionalFlag(data, p);
        }
        if (optionalField.c())
        {
            p = optionalField.b(data, p);
        }
        p = serialField.b(data, p);
        if (!serialField.t) return p;
        return f(data, p);
    }

    private void readOptionalFlag(byte[] data, int offset)
    {
        int c = e(data, offset);
        if (c == 1)
            optionalField.b(true);
        else
            optionalField.b(false);
        headerRead = true;
    }
}
