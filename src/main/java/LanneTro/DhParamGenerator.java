/*
 * Generates Diffie-Hellman group parameters and one key pair on first use. toParameters then
 * copies the modulus, generator, public value and, when asked, the private value into DhParameters
 * as bytes. The key size is 1024 by default and must lie between 512 and 4096 in steps of 64. A
 * second constructor can also set a FIPS flag.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class DhParamGenerator extends BaseCommand {
	
	private BigInteger modulus = null;
	private BigInteger generator = null;
	private BigInteger publicValue = null;
	private BigInteger privateValue = null;
	private boolean usefips=false;
	
	public DhParamGenerator()
	{
		this(false);
	}


	public DhParamGenerator(boolean useFips)
	{
		
		usefips=useFips;
		keySizeRanges= new Entry[]{new Entry(512, 4096, 64)};
	    this.keySize=1024;	
	}

	/**
	 * Only the first call generates, using a full-length prime; later calls reuse the same values,
	 * so every DhParameters from one instance shares the group and key pair.
	 */
	public DhParameters toParameters(boolean includePrivate)throws CryptoException3 {
		if(generator==null)
		{
			generate(true);
		}
		DhParameters par = new DhParameters();
		par.p=CryptoUtil.toBytes(modulus);
		par.g=CryptoUtil.toBytes(generator);
		par.y=CryptoUtil.toBytes(publicValue);
		if(includePrivate)
		{
		par.x=CryptoUtil.toBytes(privateValue);
		}
		return par;
	}

	
	private void generate(boolean useFullLength) throws CryptoException3 {
		
		
		Random random =new SecureRandom();

        // With full length and key size 1024, the prime has 1023 bits and the multiplier is a
        // random 1-bit value (0 or 1) doubled. A multiplier of 0 gives modulus 1, which the loop
        // retries; a multiplier of 2 gives modulus 2q+1, which is accepted once it has 1024 bits
        // and tests prime.
        int primeBits=keySize-1;
        if(!useFullLength)
        {
        	primeBits=primeBitsFor(keySize);
        }
        BigInteger prime;
        for(;;)
        {
            // The modulus is the prime times an even factor plus one, so the prime divides modulus - 1.
            prime = new BigInteger(primeBits, 100, random);
            this.modulus = prime.multiply(new BigInteger(keySize - primeBits, random).shiftLeft(1)).add(BigInteger.ONE);
            if(this.modulus.bitLength() == keySize && this.modulus.isProbablePrime(100))
            {
                break;
            }
        }
	
        // Raising a random value to (modulus-1)/prime puts the generator in the subgroup whose
        // order divides the prime; for modulus 2q+1 that exponent is 2. A 2-bit exponent of 0
        // always gives 1, so that draw is retried.
        for(;;)
        {
            // Loops until the generator gives a result other than 1 for a random 2-bit
            // exponent and exactly 1 for the prime exponent.
            generator = new BigInteger(keySize/2, random).modPow(this.modulus.subtract(BigInteger.ONE).divide(prime), this.modulus);

            BigInteger T = generator.modPow(new BigInteger(2, random), this.modulus); 

            if(T.intValue() != 1)
            {
                T = generator.modPow(prime, this.modulus);
                if(T.equals(BigInteger.ONE))
                {
                    break;
                }
            }
        }

        
        // Random keySize-bit values are drawn again until one is below modulus-1.
        for(;;)
        {
            this.privateValue = new BigInteger(keySize, random);
        if(this.privateValue.compareTo(modulus.subtract(
		     
				        BigInteger.ONE)) < 0)
        	break;

        }
        
        this.publicValue = generator.modPow(privateValue, this.modulus);

	
	}
	
	
	/**
	 * Maps a modulus size to a prime length by bands, e.g. 2048 gives 225; above 5120 it uses 200
	 * + mod/8, so 6144 gives 968. generate calls this only when useFullLength is false.
	 */
	private int primeBitsFor(int mod) {
		int len=0;
		if(mod <=512)
		{
			len=119;
		}
		else if(mod<=768)
		{
			len=145;
		}
		else if(mod<=1024)
		{
			len=165;
		}
		else if(mod<=1280)
		{
			len=183;
		}
		else if(mod<=1536)
		{
			len=198;
		}
		else if(mod<=1792)
		{
			len=212;
		}
		else if(mod<=2048)
		{
			len=225;
		}
		else if(mod<=2304)
		{
			len=237;
		}
		else if(mod<=2560)
		{
			len=249;
		}
		else if(mod<=2816)
		{
			len=249;
		}
		else if(mod<=3072)
		{
			len=259;
		}

		else if(mod<=3328)
		{
			len=269;
		}
		else if(mod<=3584)
		{
			len=279;
		}
		else if(mod<=3840)
		{
			len=288;
		}
		else if(mod<=4096)
		{
			len=296;
		}
		else if(mod<=4352)
		{
			len=305;
		}
		else if(mod<=4608)
		{
			len=313;
		}
		else if(mod<=4864)
		{
			len=320;
		}
		else if(mod<=5120)
		{
			len=328;
		}
		else if(mod<=2560)
		{
			len=335;
		}
		else
		{
			int blockSize=mod/8;
			len=200+blockSize;
		}
		return len;
	}
}
