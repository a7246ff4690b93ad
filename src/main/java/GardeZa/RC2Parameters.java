/*
 * Two-field encodable sequence for RC2 settings: rc2Engine carries a number mapped to and from a
 * key size in bits, and rc2Cipher is a second field encoded after it. encodeTo and decodeContent
 * both handle rc2Engine first, then rc2Cipher, so the field order must stay the same in both.
 */
package GardeZa;

class RC2Parameters
    extends AbstractSequence2
{
    public static final int rc2Key = 0xdf;
    GroupBase    rc2Engine;
    ControlFrameBase rc2Cipher;

    
    public RC2Parameters()
    {
        rc2Engine    = new GroupBase();
        rc2Cipher    = new ControlFrameBase();
        expectedTag = 48;
    }

	/**
	 * Sets the key size value.
	 */
	public void setKeySize(int keySize) throws ErrorUtil
	{
        // Only 40, 64 and 128 are accepted; e.g. 64 stores 120, which getKeySize maps back to 64,
        // and other sizes throw ErrorUtil with code rc2Key.
        switch (keySize)
        {
            case 40:
                rc2Engine.number = 160;
                break;
            case 64:
                rc2Engine.number = 120;
                break;
            case 128:
                rc2Engine.number = 58;
                break;
            default:
            	throw new ErrorUtil(rc2Key, "Unsupported key size for RC2.");
        }
	}
	
	/**
	 * Gets the key size value.
	 */
	public int getKeySize() throws ErrorUtil
	{
		switch (rc2Engine.number)
        {
			case 58 :
				return 128;
			case 120 :
				return 64;
            case 160 :
				return 40;
			default :
				throw new ErrorUtil(rc2Key, "Unsupported key size for RC2.");
        }
	}

    @Override
    public void encodeTo(BerBuffer encodeBuffer) throws ErrorUtil
    {
    	BerBuffer internalBuffer = new BerBuffer();
    	
        rc2Engine.encodeTo(internalBuffer);
        rc2Cipher.encodeTo(internalBuffer);
        
        // Wrap the encoded fields in a frame carrying the expected tag.
        internalBuffer.setTag(expectedTag);
        encodeBuffer.appendBytes(internalBuffer.buildEncoded());
    }

 
    @Override
    protected int decodeContent(byte[] buffer, int i)
    {
        i = rc2Engine.decode(buffer, i);
        // If rc2Engine did not finish decoding, the position reached is returned at once and
        // rc2Cipher is not tried.
        if (!rc2Engine.complete)
        {
             return i;
        }
        
        i = rc2Cipher.decode(buffer, i);
        if (!rc2Cipher.complete)
        {
            return i;
        }

        return skipEoc(buffer, i);
    }
    

}
