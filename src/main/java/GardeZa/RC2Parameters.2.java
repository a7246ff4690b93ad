package GardeZa;

/**
 * ASN1 structure that describes RC2 parameters
 */
class RC2Parameters extends AbstractSequence2
{
    public static final int rc2Key = 223;

    BerInteger rc2Engine;
    ControlFrameBase rc2Cipher;

    public RC2Parameters()
    {
        rc2Engine = new BerInteger();
        rc2Cipher = new ControlFrameBase();

        expectedTag = 48;
    }

    /**
     * Handle the key size which is used for the RC2Key parameter.
     *
     * @param keysize Size of the RC2 key in bits.
     * @throws ErrorUtil Throws an Exception for unsupported RC2 key size's.
     */
    public void setKeySize(int keysize) throws ErrorUtil
    {
        switch (keysize)
        {
            case 40:
                // These values stand for the RC2 key size in the ASN.1 form; 40, 64 and 128 bits
                // are the only sizes supported.
                rc2Engine.value = 160;
                break;
            case 64:
                rc2Engine.value = 120;
                break;
            case 128:
                rc2Engine.value = 58;
                break;
            default:
                throw new ErrorUtil(rc2Key, "Unsupported key size for RC2.");
        }

    }

    /**
     * @return Size of the RC2 key in bits.
     * @throws ErrorUtil Throws an Exception for unsupported RC2 key size's.
     */
    public int getKeySize() throws ErrorUtil
    {
        // Reverses setKeySize; any other stored value is rejected.
        switch (rc2Engine.value)
        {
            case 160:
                return 40;
            case 120:
                return 64;
            case 58:
                return 128;
            default:
                throw new ErrorUtil(rc2Key, "Unsupported key size for RC2.");
        }
    }

    @Override
    public void encodeTo(BerBuffer buffer) throws ErrorUtil
    {
        BerBuffer inner = new BerBuffer();

        rc2Engine.encodeTo(inner);
        rc2Cipher.encodeTo(inner);

        inner.setTag(expectedTag);
        buffer.appendBytes(inner.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] buffer, int offset)
    {
        offset = rc2Engine.decode(buffer, offset);
        // Decoding stops at the first field that fails, returning the offset reached so far.
        if (!rc2Engine.decoded)
            return offset;
        offset = rc2Cipher.decode(buffer, offset);
        if (!rc2Cipher.decoded)
            return offset;
        // Skips any end-of-contents marker after the two fields.
        offset = skipEoc(buffer, offset);
        return offset;
    }
}
