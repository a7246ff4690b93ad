package GardeZa;

/**
 * Used to parse and format a sequence containing exactly three items.
 **/
class ThreeItemSequence extends BerDecoder2
{
    FieldEncoder firstItem = new FieldEncoder();
    FieldEncoder secondItem = new FieldEncoder();
    FieldEncoder thirdItem = new FieldEncoder();

    public ThreeItemSequence()
    {
        expectedTag = 0x30;
    }

    @Override
    public void encodeTo(BerCodec builder) throws ApiException
    {
        BerCodec inner = new BerCodec();
        firstItem.encodeTo(inner);
        secondItem.encodeTo(inner);
        thirdItem.encodeTo(inner);
        inner.setIdentifier(expectedTag);
        builder.appendPacket(inner.buildPacket());
    }

    @Override
    protected int decodeContent(byte[] data, int pos)
    {
        pos = firstItem.decodeAt(data, pos);
        if (!firstItem.done)
            return pos;

        pos = secondItem.decodeAt(data, pos);
        if (!secondItem.done)
            return pos;

        pos = thirdItem.decodeAt(data, pos);
        if (!thirdItem.done)
            return pos;

        return decodeEnd(data, pos);
    }
}
