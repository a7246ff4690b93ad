/*
 * Encodes p, q and g as consecutive fields inside one packet tagged 0x30, and decodes them in that
 * same order.
 */
package GardeZa;

/**
 * Used to parse and format a sequence containing exactly three items: the DSA parameters p, q
 * and g.
 **/
class ThreeItemSequence extends GeneralNameValue
{
    FieldEncoder p = new FieldEncoder();
    FieldEncoder q = new FieldEncoder();
    FieldEncoder g = new FieldEncoder();

    public ThreeItemSequence()
    {
        expectedTag = 0x30;
    }

    @Override
    public void encodeTo(BerCodec builder) throws ApiException
    {
        BerCodec inner = new BerCodec();
        p.encodeTo(inner);
        q.encodeTo(inner);
        g.encodeTo(inner);
        inner.setIdentifier(expectedTag);
        builder.appendPacket(inner.buildPacket());
    }

    @Override
    protected int decodeContent(byte[] data, int pos)
    {
        // Each field must finish before the next is tried; an unfinished field stops decoding and
        // returns the position reached so far.
        pos = p.decodeAt(data, pos);
        if (!p.done)
            return pos;

        pos = q.decodeAt(data, pos);
        if (!q.done)
            return pos;

        pos = g.decodeAt(data, pos);
        if (!g.done)
            return pos;

        // With all three fields done, decodeEnd handles what follows them.
        return decodeEnd(data, pos);
    }
}
