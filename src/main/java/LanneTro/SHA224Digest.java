package LanneTro;

/**
 * SHA-224 reuses the SHA-256 engine with a 224-bit output length and its own initial state.
 */
public class SHA224Digest extends Sha256Digest2 {

    /**
     * position (the output bits) must be set before reset so that the SHA-224 state is loaded. Exceptions from
     * reset are swallowed here.
     */
    public SHA224Digest() {
        position = 224;
        try {
            reset();
        }
        catch (Exception e)
		{
		}
	}

    @Override
    public Object clone() throws CloneNotSupportedException{
        SHA224Digest newObj = new SHA224Digest();
        copyTo(newObj);
        return newObj;
    }

    /**
     * Resets the state to the SHA-224 initial hash values.
     */
    @Override
    public void reset() throws ProcessingException
	{
        // The parent reset runs first, because it would overwrite the initial values written
        // below.
        super.reset();
        hashState[0] = 0xc1059ed8;
        hashState[1] = 0x367cd507;
        hashState[2] = 0x3070dd17;
        hashState[3] = 0xf70e5939;
        hashState[4] = 0xffc00b31;
        hashState[5] = 0x68581511;
        hashState[6] = 0x64f98fa7;
        hashState[7] = 0xbefa4fa4;
    }
}
