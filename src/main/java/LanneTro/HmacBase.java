package LanneTro;

/**
 * Keyed hash in the inner/outer pad form: the key is padded to blockSize and XORed with 0x36 for
 * the inner pass and 0x5c for the outer pass.
 */
abstract class HmacBase extends AbstractBufferedMessage
{    
	private boolean started = false;

	private HashAlgorithm innerDigest = null;
    private HashAlgorithm outerDigest = null;        
    private String         algorithm;
    
    private byte[]         innerPad;        
    private byte[]         outerPad;
    
    private byte[] Buffer7 = null;
    private int oSmallBuffer = 0;

    /**
     * The order matters: configureAlgorithm sizes the pads, initDigests creates innerDigest, and
     * setBuffer needs both.
     */
    protected HmacBase(String digestAlgName,byte[] key) throws ProcessingException
    {	    	
    	configureAlgorithm(digestAlgName);
    	initDigests(digestAlgName);
    	setBuffer(key);

    }
    
    /**
     * The field initializer runs before the constructor body, so configureAlgorithm's value
     * replaces this default.
     */
    private int blockSize = 64;
	  
	public void configureAlgorithm(String hashAlgName) throws ProcessingException
	{		
	    if (StringUtil3.equalsIgnoreCase(hashAlgName, "SHA1"))
         {
             blockSize = 64;
         }
         else if (StringUtil3.equalsIgnoreCase(hashAlgName,"SHA224"))
         {
             blockSize = 64;
         }
         else if (StringUtil3.equalsIgnoreCase(hashAlgName,"SHA256"))
         {
             blockSize = 64;
         }
         else if (StringUtil3.equalsIgnoreCase(hashAlgName,"SHA384"))
         {
             blockSize = 128;
         }
         else if (StringUtil3.equalsIgnoreCase(hashAlgName,"SHA512"))
         {
             blockSize = 128;
         }
         else if (StringUtil3.equalsIgnoreCase(hashAlgName,"MD5"))
         {
             blockSize = 64;
         }
         else if (StringUtil3.equalsIgnoreCase(hashAlgName,"RIPEMD160"))
         {
             blockSize = 64;
         }
         else
         {
             throw new ProcessingException("Keyed hash algorithm " + hashAlgName + " is not supported.");
         }
         
         // Pads are reallocated here, so changing the algorithm discards any key already set.
         innerPad = new byte[blockSize];
         outerPad = new byte[blockSize];          
	}
	
    public void initDigests(String digestName) throws ProcessingException
    {
        this.algorithm = digestName;            
        this.innerDigest = createDigest(this.algorithm);
        this.outerDigest = createDigest(this.algorithm);            
        this.started = false;          
        // allocate output buffer
        digestBits = CryptoUtils.getParamSize(outerDigest);
        // The MAC's size is its digest's, as the other hash algorithms report it.
        position = digestBits;
        digestOutput = new byte[digestBits/8];      
    }
    
    protected HashAlgorithm createDigest(String algorithm) throws ProcessingException
    {
        return CryptoUtils.getDigestEngine(algorithm);
    }
        
    @Override
    public void setBuffer(byte[] value) throws ProcessingException
    {
        // The key cannot change mid-message because the inner pad has already been fed to the
        // digest.
        if (started == true) throw new ProcessingException("Cannot set key once hashing has begun.");
                       
        if (value == null)
        {
            buffer = new byte[0];
        }            
        else if (value.length > blockSize)
        {
            buffer = innerDigest.digest(value);
        }
        else
        {      
            buffer = value.clone();
        }        
                    
        int x=0;
        
        while (x < blockSize)
        {
            outerPad[x] = innerPad[x] = (byte)0;
            x++;
        }
                        
        for (int b = 0; b < buffer.length; ++b)
        {
            innerPad[b] = outerPad[b] = buffer[b];
        }

        x=0;
        
        while (x < blockSize)
        {
            innerPad[x] ^= 0x36;
            outerPad[x] ^= 0x5c;
            
            x++;
        }                 
    }

    @Override
    public void reset() throws ProcessingException
    {
        started = false;
        oSmallBuffer = 0;
        innerDigest.reset();
        outerDigest.reset();         
    }				
    
    @Override
    protected void update(byte[] input,int offset,int length) throws ProcessingException
    {    	
        // The inner pad is hashed lazily on the first data, so a key set after reset still takes
        // effect.
        if (!started)
        {
        		innerDigest.reset();
        		innerDigest.processInto(innerPad,0,blockSize,innerPad,0);
        		Buffer7 = new byte[blockSize];
        		started = true;
        }

        // Input is staged in blockSize chunks; each full chunk is handed to the inner digest and
        // the staging position resets.
        for (int bytesTested = 0;bytesTested < length;)
        {
            int bytesToCopy = Math.min(Buffer7.length - oSmallBuffer,length - bytesTested);

            System.arraycopy(input, offset + bytesTested, Buffer7, oSmallBuffer, bytesToCopy);
            oSmallBuffer += bytesToCopy;
            bytesTested += bytesToCopy;

            if (oSmallBuffer == Buffer7.length)
            {
                innerDigest.processInto(Buffer7, 0, Buffer7.length, Buffer7, 0);
                oSmallBuffer = 0;
            }
        }       
    }	   				
  
    @Override
    protected byte[] computeDigest() throws ProcessingException
    {                    	    	
    	// Flushes the partial chunk; an empty update first hashes the inner pad and creates Buffer7
    	// when no data arrived since the last reset.
    	if (!started) update(new byte[0], 0, 0);
    	innerDigest.process(Buffer7,0,oSmallBuffer);              
        oSmallBuffer = 0;
        
        byte[] digest = CryptoUtils.getParamBytes(innerDigest); // inner       
          
        outerDigest.reset();          
        outerDigest.processInto(outerPad,0,blockSize,outerPad,0);
        outerDigest.process(digest,0,digest.length);            	            
            
        // Copies into a reused field, so the returned array is overwritten by the next
        // computation.
        System.arraycopy(CryptoUtils.getParamBytes(outerDigest),0,digestOutput,0,digestBits/8);         
                             
        return digestOutput;
    }    
}
