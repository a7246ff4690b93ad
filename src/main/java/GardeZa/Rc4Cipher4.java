/*
 * Stream cipher in the RC4 scheme. setKey builds a 256-entry permutation from the key, and each
 * processed byte advances two indexes, swaps two table entries and is XORed in place with a table
 * byte.
 */
package GardeZa;

public class Rc4Cipher4 extends ByteProcessor 
{
	private int[] sfield = new int[256];
    /**
     * Keeps both stream indexes between calls, so data split over several calls forms one
     * continuous stream.
     */
    private int[] s = new int[2];

    public Rc4Cipher4()
    {
    	s[1] = s[0] = 0;
    }
    
    public void setKey(byte key[])
    {
    	s[1] = s[0] = 0;
    	// A null or empty key resets only the indexes and leaves the table as it was.
    	if(key == null || key.length == 0)
    		return;
    	for(int l = 0; l < 256; l++)
    		sfield[l] = l;

    	int k1;
    	k1 = 0;
    	for(int i2 = 0; i2 < 256; i2++)
    	{
    		k1 = (k1 + sfield[i2] + key[i2 % key.length]) & 0xff;
    		int l2 = sfield[i2];
    		sfield[i2] = sfield[k1];
    		sfield[k1] = l2;
    	}

    }
    
    

    @Override
    public void processInput(byte[] abyte0)
    {
        // XOR is its own inverse, so input takes the same path as output.
        processOutput(abyte0);
    }
    
    
    @Override
    public void processOutput(byte abyte0[])
    {
        if(abyte0 == null || abyte0.length <= 0)
            return;
        int i = s[0];
        int j = s[1];
        for(int l = 0; l < abyte0.length; l++)
        {
            i = i + 1 & 0xff;
            j = j + sfield[i] & 0xff;
            int i1 = sfield[i];
            sfield[i] = sfield[j];
            sfield[j] = i1;
            int j1 = sfield[i] + sfield[j] & 0xff;
            abyte0[l] = (byte)((abyte0[l] ^ sfield[j1]) & 0xff);
        }

        s[0] = i;
        s[1] = j;
    }

    
}
