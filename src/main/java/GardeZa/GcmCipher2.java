/*
 * Drives two engines, ghash and ctr, through one authenticated pass over a message. initialize
 * stores the key, iv, aad, tag and sequence. The first processBlock call inits ghash, keys ctr
 * from a 64-byte block run through ghash, and feeds aad to ctr, moving state to 2. Data then goes
 * to both engines. processRange closes the pass with padding and a length block, writes or checks
 * the tag, and drops state to 0 so the next call starts over.
 */
package GardeZa;

public class GcmCipher2 
{
	private ChaCha202  ghash = new ChaCha202();
	private Poly1305 ctr = new Poly1305();

	// 0 = not initialised, 1 = AAD processed, 2 = processing data
	private int state = 0;
	/**
	 * Running count of data bytes across processBlock calls; processRange uses it for the padding
	 * and the length block.
	 */
	private long dataLength = 0;
	private boolean encrypting = true;
	private byte[] tag = new byte[16];
	private int tagBits = 128;

	private byte[] aad = null;
	private byte[] iv = null;
	private byte[] key = null;
	private long sequence = 0;
	private boolean noLengthBlock = false; // when set, the MAC gets neither zero padding nor the length block
	
	
	public GcmCipher2()
	{
		reset();
	}
	
	public int reset()
	{
		ghash.reset();
		ctr.reset();
		state = 0;
		dataLength = 0;
		encrypting = true;
		tag = new byte[16];
		tagBits = 128;

		aad = null;
		iv = null;
		key = null;
		sequence = 0;
		noLengthBlock = false;
		return 0;
	}
	
	public byte[] getTag()
	{
		return tag;
	}
	
	public void setNoLengthBlock(boolean noLength)
	{
		noLengthBlock = noLength;
	}
	
	/**
	 * Stores the parameters and prepares ctr; no engine is keyed until the first processBlock
	 * call.
	 */
	public void initialize(byte[] cipherKey, byte[] iv, byte[] aad, byte[] aesTag, int tagSize, long seq, boolean encrypt) throws Exception	
	{
		this.key = cipherKey;
		this.iv = iv;
		this.aad = aad;
		this.tag = aesTag;
		this.tagBits = tagSize;
		this.sequence = seq;
		this.encrypting = encrypt;
		ctr.prepare();
	}
	
	/**
	 * Keeps key and sequence but forces a fresh init on the next block.
	 */
	public void setParameters(byte[] iv, byte[] aad, byte[] tag, int tagBits)
	{
		this.iv = iv;
		this.aad = aad;
		this.tag = tag;
		this.tagBits = tagBits;
		ghash.reset();
		ctr.reset();
		dataLength = 0;
		state = 0;
	}
	
	/**
	 * The flag is set after processing, so encryptRange follows the direction of the last encrypt
	 * or decrypt call.
	 */
	public byte[] encrypt(byte[] input) throws Exception
	{
		byte[] result = this.processBlock(input, true);
		this.encrypting = true;
		return result;
	}

	
	public byte[] decrypt(byte[] input)  throws Exception
	{
		byte[] result = this.processBlock(input, false);
		this.encrypting = false;
		return result;
	}


    //
    // Process a subrange of data using index and length
    //
    public byte[] encryptRange(byte[] in, int index, int length) throws Exception
    {
        // Uses the stored tag and direction: when encrypting, tag receives the MAC; when
        // decrypting, tag is the value checked.
        return processRange(in, index, length, tag, encrypting);
    }


	private void initCipher(byte[] cipherKey, byte[] iv, long sequence) throws Exception
	{
		// hba starts as 64 zero bytes and passes through ghash before it keys ctr.
		byte[] hba = new byte[64];
		
		ghash.init(cipherKey, iv, sequence);
		
		// key the MAC with the first 64-byte block of the stream
		ghash.update(hba);

		ctr.init(hba);
			
		state = 0;
	}


	private void updateAad(byte[] input)
	{
		// AAD is padded to a 16-byte boundary unless noLengthBlock is set: 20 bytes gives 20 % 16
		// = 4, so 12 zero bytes follow.
		int finalBytes = input.length % 16;
		
		ctr.update(input, 0, input.length);
		
		if((finalBytes > 0) && (!noLengthBlock))
		{
			byte[] bytes = new byte[16 - finalBytes];
			
			ctr.update(bytes, 0, bytes.length);
		}
		
		state = 1;
	}


	private byte[] processBlock(byte[] input, boolean encrypting) throws Exception
	{ 
		// must do this to initialize the cipher engine
		if(state != 2)
		{
			// Runs whenever state is not 2, so each pass after processRange re-keys both engines
			// and resends aad.
			initCipher(key, iv, sequence);


			updateAad(aad);

		}
		
		if(state == 1)
			state = 2;
		
		if(state != 2)
			throw new CryptoException3("Invalid arguments.");

		// A null input counts as empty and adds 0 to dataLength.
		if(input == null)
			input = new byte[0]; 

		dataLength += input.length;



        // Encrypting feeds ghash before ctr, and decrypting feeds ctr before ghash; the same array
        // is returned in both cases.
        if (encrypting)
        {
			ghash.update(input);
    
			ctr.update(input, 0, input.length);
    
			return input;
        }
        else
        {
 			ctr.update(input, 0, input.length);
    
			ghash.update(input);
    
			return input;
        }		
	}
		
	
	private byte[] processRange(byte[] in, int index, int length, byte[] tagIn, boolean encrypting) throws Exception
	{
		// Rejects ranges that run past the array end, e.g. index 10 with length 8 on 16 bytes.
		if ((index + length) > in.length)
        {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
        }
        

        Object tagData = null;
        
        
        byte[] raw = new byte[length];
        
        System.arraycopy(in, index, raw, 0, length);
            
        byte[] input = processBlock(raw, encrypting);

            
        if (state != 2)
        {
            throw new CryptoException3("Invalid arguments");
        }
            
		// len(AAD) || Len(CipherData)
		if(!this.noLengthBlock)
		{
           byte[] block = new byte[8];
            
    		byte[] finalBytes;
    
            // pad the data to a 16-byte boundary
    		if ((dataLength % 16) > 0)
			{
   				// For dataLength 37, 37 % 16 = 5, so 11 zero bytes fill the block.
   				finalBytes = new byte[16 - (int)(dataLength % 16)];

                ctr.update(finalBytes, 0, finalBytes.length);
    	    }

    		
			// Two 8-byte little-endian counts follow: first the aad length, then the data length.
			writeLittleEndian(block, aad.length);
    		ctr.update(block, 0, block.length);
    		
    		writeLittleEndian(block, dataLength);
    		ctr.update(block, 0, block.length);
		}
		
        ctr.finish();   


        // produce or check the tag
        if (encrypting)
        {
            // store the tag for encryption process
            if (tag == null)
                tag = new byte[tagBits / 8];
        
        
            // Copies tagBits / 8 bytes of the MAC, 16 for the default 128.
            System.arraycopy(ctr.getMac(), 0, tag, 0, tagBits / 8);
        }
        else
        {
            // compare computed tag to the given tag
            if ((tagIn == null) || (tagIn.length == 0))
            {
                throw new CryptoException3("tag not exists.");
            }
        
        
            // A mismatch throws CryptoException2 with code 2001.
            if (!ByteUtil2.equalBytes(tagIn, ctr.getMac()))
            {
                throw new CryptoException2(2001, "Failed to decrypt: invalid cipher/tag.");
            }             
        }

        state = 0;
        return input;
	}


	/**
	 * Writes the low 32 bits to bytes 0-3 and the high 32 bits to bytes 4-7, least significant
	 * first: 300 (0x12C) gives 2C 01 00 00 00 00 00 00.
	 */
	private static void writeLittleEndian(byte[] buffer, long value)
	{
        int m;
        int n;
        int i;
		int m32;		

	    m32 = (int)(value >> 32);

	    if((buffer == null) || ((buffer.length < 8)))
	    {
	        buffer = new byte[8];
	    }

	    for(i=0; i<4; i++)
	    {
	    	n = i << 3;
	       	buffer[i] = (byte)(value >> n);
	    }

	    m = m32;
	    for(i=0; i<4; i++)
	    {
	    	n = i << 3;
	       	buffer[4 + i] = (byte)(m >> n);
	    }
	}

}
