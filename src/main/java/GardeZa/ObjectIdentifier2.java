package GardeZa;

/**
 * An ASN.1 OBJECT IDENTIFIER value, kept in dotted form such as "1.2.840.113549".
 */
class ObjectIdentifier2 extends GeneralNameValue
{
    String oid;

    public ObjectIdentifier2()
    {
        // universal OBJECT IDENTIFIER tag
        expectedTag = 6;
    }

    @Override
    public void encodeTo(BerCodec writer) throws BerException
    {
        writer.writeOidString(oid, expectedTag);
    }

    /**
     * Decodes the base-128 subidentifiers of the content, where a set high bit means another byte
     * follows; the first value packs two arcs as 40*a + b, so bytes 2A 86 48 give 1.2.840.
     */
    @Override
    protected void onComplete()
    {
        if (content.length == 0)
            throw new BerException(446, "Error decoding.");

        StringBuilder sb = new StringBuilder();
        int pos = 0;
        boolean first = true;
        while (pos < content.length)
        {
            long val = 0;
            int b;
            do
            {
                b = content[pos++] & 0xff;
                // check for wrapping.
                if ((val & 0xfe000000L) != 0)
                    throw new BerException(446, "Error decoding: subidentifier too long.");
                val = (val << 7) + (b & 0x7f);
            } while ((b & 0x80) != 0 && pos < content.length);

            if (first)
            {
                sb.append(val < 80 ? val / 40 : 2).append('.').append(val < 80 ? val % 40 : val - 80);
                first = false;
            }
            else
            {
                sb.append('.').append(val);
            }
        }
        oid = sb.toString();
    }
}
