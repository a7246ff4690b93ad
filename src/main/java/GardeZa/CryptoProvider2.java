/*
 * Holds the process-wide crypto provider in a static field and declares the factory methods a
 * provider must supply for hashes, keyed hashes, asymmetric and symmetric ciphers and random
 * generators. setProvider replaces the shared provider from either an instance or a class name,
 * and getProvider returns whatever was last installed, starting with a DefaultCryptoProvider2.
 */
package GardeZa;

abstract class CryptoProvider2
{
   /**
    * Shared by every caller of getProvider and replaced by the setters below.
    */
   private static CryptoProvider2 DEFAULT_PROVIDER = new DefaultCryptoProvider2();
   
   public static Object newInstance(Class cc) throws Exception
   {    
      return cc.newInstance();
   }

   public static void setDefaultProvider(boolean preferCng)
   {
	   // createProvider ignores preferCng, so this and setFipsMode always install a new
	   // DefaultCryptoProvider2.
	   CryptoProvider2.setProvider(createProvider(preferCng));      
   }

   public static void setFipsMode(boolean preferCng) { setDefaultProvider(preferCng); }

   public static void setProvider(Object provider)
   {
      // An argument that is neither a provider nor a String, including null, leaves the current
      // provider unchanged.
      if(provider instanceof CryptoProvider2)
      {
	  	  DEFAULT_PROVIDER = (CryptoProvider2)provider;
      }
      else if (provider instanceof String)
      {
        String classname = (String) provider;
		// An empty name, or the default provider's own name compared ignoring case, restores the
		// built-in default instead of loading a class.
		if (classname == null || classname.length() == 0 || StringUtil4.equalsIgnoreCase(classname, "/n software Default Crypto Provider"))
		{
	  		DEFAULT_PROVIDER = new DefaultCryptoProvider2();
			return;
		}
		else
		{
			try
			{
	  		DEFAULT_PROVIDER = new ProviderAdapter(classname);
			}
			catch (Exception e)
			{
			  // Any failure building the adapter for the named class is rewrapped with code 202
			  // and the cause's message, and the previous provider stays in place.
			  throw new CodedException2(e, 
				  202, 
				  "Could not set default crypto provider: " + 
				  CodedException2.messageOf(e));
			}
		}
      }
   }

   public static CryptoProvider2 getProvider()
   {
       return DEFAULT_PROVIDER;
   }
   
   public static CryptoProvider2 createProvider(boolean preferCng)
   {   	   
  		return new DefaultCryptoProvider2();
   }
   
   public abstract BinaryValue4 createKeyedHashAlgorithm(String algorithm) throws CryptoException3;
   public abstract HashAlgorithm createHashAlgorithm(String algorithm) throws CryptoException3;
   public abstract HashAlgorithm createHashAlgorithmAlias(String algorithm) throws CryptoException3;
   public abstract AsymmetricAlgorithm createAsymmetricAlgorithm(String algorithm) throws CryptoException3;

   public abstract RandomGenerator createRandomGenerator(String algorithm) throws CryptoException3;
   public abstract BlockCipher2 createSymmetricAlgorithm(String algorithm) throws CryptoException3;
   public abstract String        getProviderName();

   public String getName() { return getProviderName(); }

}
