/*
 * RC4 stream cipher. setKey runs the key schedule over the 256-entry state table, and decrypt XORs
 * each byte with the next keystream byte. The two indexes are saved between calls, so successive
 * calls continue one keystream. Encrypting and decrypting are the same operation.
 */
package LanneTro;

public class Rc4Cipher7 extends ByteCipher
{
    private int[] state;
    private int[] indexes;


    public Rc4Cipher7()
    {
        state = new int[256];
        indexes = new int[2];
        indexes[1] = indexes[0] = 0;
    }

    /**
     * Initialize the cipher with a key.
     * 
     * @param key The key value to use with the cipher
     */
    public void setKey (byte[] key)
    {
        // The indexes are reset even when the key is rejected. A null or empty key leaves the
        // state table as it was, which is all zeros on a new instance.
        indexes[1] = indexes[0] = 0;

        if ((key == null) || (key.length == 0))
        {
            return;
        }

        int i;
        for (i = 0; i < 0x100; i++)
        {
                state[i] = i;
        }
        int index1 = 0;
        int index2 = 0;
        for (i = 0; i < 0x100; i++)
        {
            // Key bytes are signed, but the & 0xff keeps the result in 0..255. For example, key
            // byte -1 with state[i] 0 and index2 0 gives 255.
            index2 = ((key[index1] + state[i]) + index2) & 0xff;

            // The swap function.
            int temp = state[i];
            state[i] = state[index2];
            state[index2] = temp;

            // The key repeats cyclically when it is shorter than 256 bytes.
            index1 = (index1+1) % key.length;
        }
    }

    @Override
    public void encrypt(byte[] buffer)
    {
        decrypt(buffer); // symmetric
    }

    @Override
    public void decrypt(byte[] buffer)
    {
            if ((buffer == null) || (buffer.length <= 0))
                    return;

            int i = indexes[0];
            int j = indexes[1];

            for (int num3=0; num3<buffer.length; num3++)
            {
                    i = ( (i+1) & 0xff );
                    j = ( (j + state[i]) & 0xff );

                    // The swap function.
                    int temp = state[i];
                    state[i] = state[j];
                    state[j] = temp;

                    // The keystream byte is the state entry at (state[i] + state[j]) mod 256, read
                    // after the swap.
                    buffer[num3] = (byte)((buffer[num3] ^ state[ (state[j] + state[i]) & 0xff ]) & 0xff);
            }

            // Saves the indexes so the next call continues the keystream where this one stopped.
            indexes[0] = i;
            indexes[1] = j;
    }
}
