/*
 * Holds a process-wide default provider, first a JceProvider, and declares abstract factories for
 * ciphers, transforms, hashes, MACs and signatures plus the name lists they support.
 * setDefaultProvider takes either a provider instance or a class name that ReflectiveProvider
 * loads. The support checks search a name list case-insensitively, or for signatures try to create
 * an engine, and answer false on any exception.
 */
package LanneTro;

import java.util.List;

/**
 * Provides methods to find actual implementations for cryptographic algorithms and other
 * specifications.
 */

abstract class CryptoProvider
{
    private static CryptoProvider defaultProvider = new JceProvider();
/**
 * Creates an instance of the given class.
 */

public static Object newInstance(Class type) throws Exception
{
    // Uses the class's no-argument constructor; its exceptions propagate to the caller.
    return type.newInstance();
}

public static void useDefault(boolean alternative)
{
      // createProvider ignores its flag, so the default becomes a new JceProvider either way.
      setDefaultProvider(createProvider(alternative));	
}

public static void setDefaultProvider(Object o)
{
   // A value that is neither a provider nor a String, including null, leaves the default
   // unchanged.
   if (o instanceof CryptoProvider)
      defaultProvider = (CryptoProvider)o;
   else if (o instanceof String)
   {
     String name = (String)o;
     // An empty name or the built-in provider's name restores a new JceProvider instead of loading
     // a class.
     if (name == null || name.length() == 0 ||
         StringUtil.sameText(name, "/n software Default Crypto Provider"))
     {
       defaultProvider = new JceProvider();
       return;
     }

     try
     {
       // If building the reflective provider fails, the previous default is kept and the error is
       // wrapped in SshException code 202.
       defaultProvider = new ReflectiveProvider(name);
     }
     catch (Exception e)
     {
        throw new SshException(e, 202,
                     "Could not set default crypto provider: " +
        SshException.messageOf(e));
     }
    }
}

public static CryptoProvider getDefaultProvider()
{
     return defaultProvider;
}

public static CryptoProvider createProvider(boolean force)
{
    return new JceProvider();
}

private boolean containsName(List names, String name)
{
    // Linear scan; an empty list gives false.
    for (int i = 0; i < names.size(); i++)
    {
        if (StringUtil.equalsIgnoreCase(name, (String)names.get(i)))
            return true;
    }
    return false;
}

public boolean isCipherSupported(String name)
{
    try
    {
        // Any exception, such as a CryptoException3 from getCipherNames, counts as unsupported.
        return containsName(getCipherNames(), name);
    }
    catch (Exception e)
    {
        return false;
    }
}

public boolean isHashSupported(String name)
{
    try
    {
        return containsName(getHashNames(), name);
    }
    catch (Exception e)
    {
        return false;
    }
}

public boolean isMacSupported(String name)
{
    try
    {
        return containsName(getMacNames(), name);
    }
    catch (Exception e)
    {
        return false;
    }
}

/**
 * A signature algorithm is supported when the provider can create its engine.
 */
public boolean isSignatureSupported(String name)
{
    try
    {
        return createSignature(name) != null;
    }
    catch (Exception e)
    {
        return false;
    }
}

public abstract String getName();

public abstract List getCipherNames() throws CryptoException3;

public abstract List getHashNames() throws CryptoException3;

public abstract List getMacNames() throws CryptoException3;

public abstract CipherEngine createCipher(String name) throws CryptoException3;

public abstract CryptoTransform createEncryptor(String name) throws CryptoException3;

public abstract CryptoTransform createDecryptor(String name) throws CryptoException3;

public abstract HashEngine createHash(String name) throws CryptoException3;

public abstract MacEngine createMac(String name) throws CryptoException3;

public abstract SignatureEngine createSignature(String name) throws CryptoException3;
}
