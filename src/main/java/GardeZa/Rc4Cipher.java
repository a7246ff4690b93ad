package GardeZa;

/**
 * The Rc4Cipher class performs RC4-encryption directly on byte arrays.
 */
public class Rc4Cipher extends ByteTransformer
   {
   private int []sbox = new int[256];
   private int []state = new int[2];

	/**
	 * Construct a new Rc4Cipher; the key is set with setKey.
	 */
   public Rc4Cipher()
      {
      state[0] = state[1] = 0;
      }

	/**
	 * seed - The encryption key; may be null.
	 */
	public void setKey (byte [] seed)
      {
      state[0] = state[1] = 0;
   	// A null or empty seed only resets the indices; the table keeps its previous contents.
   	if ((seed == null) || (seed.length == 0))
         {
         return;
         }
   	for (int i = 0; i < 256; i++)
         {
         sbox[i] = i;
         }
   	int a = 0;
   	int b = 0;
   	for (int i = 0; i < 256; i++)
         {
         // Seed bytes are signed; masking with 0xFF still gives the sum modulo 256.
         b = (b + sbox[i] + seed[i % seed.length]) & 0xFF;
         int t = sbox[i];
         sbox [i] = sbox [b];
         sbox [b] = t;
         }
      }

   /**
    * Returns the live table, which changes with every byte processed.
    */
   public int [] getSbox () {return sbox;}

	@Override
	public void encodeBlock (byte[] bytes)
      {
      // Encoding and decoding are the same XOR with the keystream.
      decodeBlock(bytes);
      }
   
	@Override
	public void decodeBlock (byte[] bytes)
      {
   	if ((bytes == null) || (bytes.length <= 0))
         {
         return;
         }
	   int x = state[0];
      int y = state[1];
      int t = 0;
   	// As long as there is input, cipher it.
   	//
   	int i;
   	for (i = 0; i < bytes.length; i++)
   		{
   		// Step the x and y indices.
   		//
   		x = (x + 1) & 0xff;
   		y = (y + sbox[x]) & 0xff;

   		// Swap contents of the x'th and y'th entries.
   		//
   		t = sbox[x];
   		sbox[x] = sbox[y];
   		sbox[y] = t;

   		bytes[i] = (byte) ((bytes[i] ^ sbox[(sbox[x] +
                                   sbox[y]) & 0xff]) & 0xff);
   		}
      // The indices are kept between calls, so data split over several calls gives the same result
      // as one call. setKey restarts the stream.
      this.state[0] = x;
      this.state[1] = y;
      }
   }
