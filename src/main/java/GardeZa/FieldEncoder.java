package GardeZa;

/**
 * An INTEGER (tag 2) of any size, as a big number: payload holds its bytes, most significant
 * first. On decode payload is the content as read; on encode it is written as a non-negative
 * number, with a leading zero byte added when its top bit is set.
 */
class FieldEncoder extends GeneralNameValue
{
    byte[] payload = new byte[0];

    public FieldEncoder()
    {
        expectedTag = 2;
    }

    @Override
    public void encodeTo(BerCodec writer) throws ApiException
    {
        // drop leading zero bytes, keeping at least one
        int start = 0;
        while (start < payload.length - 1 && payload[start] == 0)
            start++;
        int len = payload.length - start;
        boolean pad = len == 0 || (payload[start] & 0x80) != 0;
        byte[] bytes = new byte[len + (pad ? 1 : 0)];
        System.arraycopy(payload, start, bytes, pad ? 1 : 0, len);
        writer.writeOctetString(bytes, expectedTag);
    }

    @Override
    protected void onComplete()
    {
        payload = content;
    }
}
