/*
 * Decodes and encodes a BER object identifier. When the content bytes are complete, onComplete
 * turns them into sub-identifier numbers and stores the dotted string in oid; encodeTo writes that
 * string back out with the expected tag.
 */
package GardeZa;

class ObjectIdentifier extends AbstractSequence2
{
    String oid;

    public ObjectIdentifier()
    {
        // 6 is the BER universal tag for an object identifier.
        expectedTag = 6;
    }

	@Override
	public void encodeTo(BerBuffer buf) throws ErrorUtil
	{
		buf.writeOidWithTag(oid, expectedTag);
	}

	@Override
	protected void onComplete()
	{
        oid = toDotted(decodeSubIds()); 
	}

    private int[] decodeSubIds() throws ErrorUtil 
    {
		int bufmax = 255;
        int cnt = 1;    // result array position.
        int lcnt = 0;   // local array position.
        int result[];
        int[] buf = new int[bufmax];

		if (contentLength == 0)
			throw new ErrorUtil(446, "Error decoding.");

		lcnt = 0;
        // Each sub-identifier is base-128 and big-endian, with the high bit set on every byte
        // except its last; i counts the content bytes still to read.
        for(int i=contentLength;i>0;) 
        {
            int val = 0;
            int b;

            do 
            {
                b = content[lcnt++] & 0xff;
                // check for wrapping.
                if ((val & 0xfe000000) != 0) 
                {
                    throw new ErrorUtil(446, "Error decoding: subidentifier too loong.");
                }
                val = (val << 7) + (b & 0x7f);
                --i;
            } while ((b & 0x80) != 0);

            
            if (cnt == bufmax) 
            {
                throw new ErrorUtil(446, "Error decoding: MaxObjID value (" + bufmax +") has been reached.");
            }

            // cnt starts at 1, which leaves index 0 free for the split of the first value below,
            // so at most 254 values fit.
            buf[cnt++] = val;
		}

        // terminate limited buffer
        
		result = new int[cnt];
        System.arraycopy(buf, 0, result, 0, cnt);

		// Extract encoded values
        int val = result[1];
		// The first encoded value packs two arcs as 40 times the first plus the second: 43 gives 1
		// and 3, and 85 gives 2 and 5.
		result[0] = (val >= 0 && val < 80) ? val / 40 : 2;
		result[1] = (val >= 0 && val < 80) ? val % 40 : val - 80;

        return result;
    }

    /**
     * Get an OID string representation.
     */
    private static String toDotted(int[] vals)
    {
		final char CLASS_IDPART_SEPARATOR = '.';

		StringBuffer sb = new StringBuffer();
		int li = vals.length;
        
		for (int i = 0 ; i < li ; ++i)
        {
            // & to display negative parts as positive values
            sb.append(0xFFFFffffL & vals[i]);
            if (i < li - 1)
            {
                sb.append(CLASS_IDPART_SEPARATOR);
            }
        }
        
        return sb.toString();
	}
}
