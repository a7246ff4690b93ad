/*
 * Decoder for a SEQUENCE (tag 48) holding an object identifier followed by a value; readContent
 * stops early until each part completes, and encodeTo writes both back in that order.
 */
package LanneTro;

class SignedAttributesDecoder extends BerDecoder
{
    ObjectIdentifier2 oid = new ObjectIdentifier2();
    ContentBuffer valueBuffer = new ContentBuffer(160);

    public SignedAttributesDecoder()
    {
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter3 os) throws ConfigException
    {
        DerWriter3 ds = new DerWriter3();
        oid.encodeTo(ds);
        valueBuffer.encodeContent(ds);
        // The identifier and value are wrapped under the expected tag before being written to os.
        ds.setTagNumber(expectedTag);

        os.writeEncoded(ds.finish());
    }

    @Override
    protected int readContent(byte[] buf, int offset)
    {
        int next = oid.readNext(buf, offset);

        // While the identifier is incomplete, the offset reached so far is returned.
        if (!oid.complete)
            return next;

        // The identifier picks the writer used to decode the value; any other identifier throws
        // ConfigException with code 224.
        if (oid.oidString.equals("1.3.6.1.4.1.311.20.2.3"))
        {
            next = valueBuffer.decodeContent(buf, next, new StringTypeWriter());
            if (!valueBuffer.complete)
                return next;
        }
        else if (oid.oidString.equals("1.3.6.1.4.1.311.25.1"))
        {
            next = valueBuffer.decodeContent(buf, next, new AuthRequest());
            if (!valueBuffer.complete)
                return next;
        }
        else
        {
            throw new ConfigException(224, "Unrecognized Content-Type object identifier "
                    + oid.oidString);
        }

        // Once the value completes, end-of-contents is skipped before the final offset is
        // returned.
        return skipEndOfContents(buf, next);
    }
}
