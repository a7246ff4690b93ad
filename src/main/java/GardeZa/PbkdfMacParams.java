/*
 * Configuration front for a PasswordKeyDeriver2 engine: every property getter and setter forwards
 * to the engine, and setters turn the engine's checked CryptoException4 into an unchecked
 * CmsRuntimeException. The integer constants are the codes the engine stores for the hash
 * algorithm and the derivation type, and the Name methods translate those codes to and from
 * case-insensitive text. The constructor applies defaults with the engine enabled, then disables
 * it. init runs the engine's key generation and getDerivedKey returns the engine's key; reset and
 * dispose pass straight to the engine, forwardEvent to the listener.
 */
package GardeZa;

public class PbkdfMacParams implements EncodableMarker
{

    /**
     * Hash codes 0 to 6 name HMAC variants and 7 to 9 plain digests; getHashName and setHashName
     * translate them.
     */
    public static final int HMAC_SHA1 = 0;
    public static final int HMAC_SHA224 = 1;
    public static final int HMAC_SHA256 = 2;
    public static final int HMAC_SHA384 = 3;
    public static final int HMAC_SHA512 = 4;
    public static final int HMAC_MD5 = 5;
    public static final int HMAC_RIPEMD160 = 6;
    public static final int SHA1 = 7;
    public static final int MD5 = 8;
    public static final int MD2 = 9;
    /**
     * Derivation codes form a separate range that reuses 0 and 1, so PBKDF1 equals HMAC_SHA1
     * numerically; keep the two code sets apart.
     */
    public static final int PBKDF1 = 0;
    public static final int PBKDF2 = 1;

    /**
     * Created once in the constructor and never reassigned; all settings live in it, not in this
     * class.
     */
    private PasswordKeyDeriver2 engine = null;
    /**
     * Receives events through forwardEvent; while null they are dropped.
     */
    private Listener listener = null;

    public PbkdfMacParams()
    {
        // Same defaults, with no listener.
        this(null);
    }

    public PbkdfMacParams(Listener listener)
    {
        this.listener = listener;

        try
        {
            // The engine receives this object for both of its constructor arguments.
            engine = new PasswordKeyDeriver2(this, this);
            // enabled is true only while the defaults below are applied, and is set back to false
            // at the end.
            engine.enabled = true;
            engine.setForceSecurityApi(false);

            // Defaults: HMAC_SHA1, 10000 iterations, key length 1024, empty password and salt,
            // PBKDF2 derivation.
            engine.setHashAlgorithm(HMAC_SHA1);
            engine.setIterations(10000);
            engine.setKeyLength(1024);
            engine.setPassword(new byte[0]);
            engine.setSalt(new byte[0]);
            engine.setKdfType(PBKDF2);
        }
        catch (CryptoException4 e)
        {
        }

        // Runs even when a setter above threw, since that exception is discarded; defaults set
        // before the failure stay in place.
        engine.enabled = false;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Gets the HashAlgorithm value for the cipher.
     */
    public int getHashAlgorithm()
    {
        return engine.getHashAlgorithm();
    }

    /**
     * Gets the HashAlgorithm enum value name for the cipher.
     */
    public String getHashName()
    {
        try
        {
            int hashAlgorithm = this.getHashAlgorithm();

            // Maps the code to its name, e.g. 2 gives HMACSHA256; any code outside 0 to 9 ends in
            // CmsRuntimeException.
            switch (hashAlgorithm)
            {
                case PbkdfMacParams.HMAC_SHA1:
                    return "HMACSHA1";
                case PbkdfMacParams.HMAC_SHA224:
                    return "HMACSHA224";
                case PbkdfMacParams.HMAC_SHA256:
                    return "HMACSHA256";
                case PbkdfMacParams.HMAC_SHA384:
                    return "HMACSHA384";
                case PbkdfMacParams.HMAC_SHA512:
                    return "HMACSHA512";
                case PbkdfMacParams.HMAC_MD5:
                    return "HMACMD5";
                case PbkdfMacParams.HMAC_RIPEMD160:
                    return "HMACRIPEMD160";
                case PbkdfMacParams.SHA1:
                    return "SHA1";
                case PbkdfMacParams.MD5:
                    return "MD5";
                case PbkdfMacParams.MD2:
                    return "MD2";
                default:
                    throw new CryptoException4("The Enum value '" + hashAlgorithm + "' is invalid.");
            }
        }
        catch (CryptoException4 e)
        {
            // Wrapped so callers need not declare the checked exception; the same wrapping repeats
            // in every setter below and in derive, init, reset and dispose.
            throw new CmsRuntimeException(e);
        }
    }

    /**
     * Sets the HashAlgorithm value for the cipher.
     */
    public void setHashAlgorithm(int value)
    {
        try
        {
            // Any range check on value is the engine's; this method only rewraps its failure.
            engine.setHashAlgorithm(value);
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }

    /**
     * Sets the HashAlgorithm enum value name for the cipher.
     */
    public void setHashName(String value)
    {
        try
        {
            // null fails first; otherwise names match ignoring case, so hmacsha256 and HMACSHA256
            // both set code 2.
            if (value == null)
            {
                throw new CryptoException4("The Enum string value can't be null.");
            }
            else if (value.equalsIgnoreCase("HMACSHA1"))
            {
                setHashAlgorithm(PbkdfMacParams.HMAC_SHA1);
            }
            else if (value.equalsIgnoreCase("HMACSHA224"))
            {
                setHashAlgorithm(PbkdfMacParams.HMAC_SHA224);
            }
            else if (value.equalsIgnoreCase("HMACSHA256"))
            {
                setHashAlgorithm(PbkdfMacParams.HMAC_SHA256);
            }
            else if (value.equalsIgnoreCase("HMACSHA384"))
            {
                setHashAlgorithm(PbkdfMacParams.HMAC_SHA384);
            }
            else if (value.equalsIgnoreCase("HMACSHA512"))
            {
                setHashAlgorithm(PbkdfMacParams.HMAC_SHA512);
            }
            else if (value.equalsIgnoreCase("HMACMD5"))
            {
                setHashAlgorithm(PbkdfMacParams.HMAC_MD5);
            }
            else if (value.equalsIgnoreCase("HMACRIPEMD160"))
            {
                setHashAlgorithm(PbkdfMacParams.HMAC_RIPEMD160);
            }
            else if (value.equalsIgnoreCase("SHA1"))
            {
                setHashAlgorithm(PbkdfMacParams.SHA1);
            }
            else if (value.equalsIgnoreCase("MD5"))
            {
                setHashAlgorithm(PbkdfMacParams.MD5);
            }
            else if (value.equalsIgnoreCase("MD2"))
            {
                setHashAlgorithm(PbkdfMacParams.MD2);
            }
            else
                throw new CryptoException4("The Enum string value '" + value + "' is invalid.");
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }

    /**
     * Gets the Iterations value for the cipher.
     */
    public int getIterations()
    {
        return engine.getIterations();
    }

    /**
     * Sets the Iterations value for the cipher.
     */
    public void setIterations(int value)
    {
        try
        {
            // Forwarded as given; the engine decides which counts it accepts.
            engine.setIterations(value);
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }

    /**
     * Gets the key value for the cipher.
     */
    public byte[] getDerivedKey()
    {
        // Returns the engine's current key; init is the method here that calls the engine's
        // generateKey.
        return engine.getKey();
    }

    /**
     * Gets the KeyLength value for the cipher.
     */
    public int getKeyLength()
    {
        return engine.getKeyLength();
    }

    /**
     * Sets the KeyLength value for the cipher.
     */
    public void setKeyLength(int value)
    {
        try
        {
            engine.setKeyLength(value);
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }

    /**
     * Gets the Password value for the cipher.
     */
    public byte[] getPassword()
    {
        return engine.getPassword();
    }

    /**
     * Sets the Password value for the cipher.
     */
    public void setPassword(byte[] value)
    {
        try
        {
            // Cloned so later changes to the caller's array do not reach the engine; null is
            // passed on as null.
            engine.setPassword(value != null ? value.clone() : null);
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }

    /**
     * Sets a range of data as the Password value in the cipher.
     */
    public void setPasswordRange(byte[] value, int offset, int length)
    {
        try
        {
            // ByteUtil2.copyRange extracts the slice given by offset and length before it reaches
            // the engine.
            engine.setPassword(ByteUtil2.copyRange(value, offset, length));
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }

    /**
     * Sets a textual value as the Password value for the cipher.
     */
    public void setPasswordText(String value)
    {
        try
        {
            // Converted to bytes with the engine's own encoding setting, so the same string gives
            // different bytes if that encoding changes.
            engine.setPassword(ByteUtil2.encode(value, engine.getEncoding()));
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }

    /**
     * Gets the Salt value for the cipher.
     */
    public byte[] getSalt()
    {
        return engine.getSalt();
    }

    /**
     * Sets the Salt value for the cipher.
     */
    public void setSalt(byte[] value)
    {
        try
        {
            // Cloned like the password; null stays null.
            engine.setSalt(value != null ? value.clone() : null);
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }

    /**
     * Sets a range of data as the Salt value in the cipher.
     */
    public void setSaltRange(byte[] value, int offset, int length)
    {
        try
        {
            engine.setSalt(ByteUtil2.copyRange(value, offset, length));
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }


    /**
     * Sets a textual value as the Salt value for the cipher.
     */
    public void setSaltText(String value)
    {
        try
        {
            // Encoded with the engine's encoding, the same one setPasswordText uses.
            engine.setSalt(ByteUtil2.encode(value, engine.getEncoding()));
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }


    /**
     * Gets the KeyDerivation value for the cipher.
     */
    public int getKeyDerivation()
    {
        return engine.getKdfType();
    }

    /**
     * Gets the KeyDerivation enum value name for the cipher.
     */
    public String getKeyDerivationName()
    {
        try
        {
            int keyDerivation = this.getKeyDerivation();

            // 0 gives PBKDF1 and 1 gives PBKDF2; any other stored code ends in
            // CmsRuntimeException.
            switch (keyDerivation)
            {
                case PbkdfMacParams.PBKDF1:
                    return "PBKDF1";
                case PbkdfMacParams.PBKDF2:
                    return "PBKDF2";
                default:
                    throw new CryptoException4("The Enum value '" + keyDerivation + "' is invalid.");
            }
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }

    /**
     * Sets the KeyDerivation value for the cipher.
     */
    public void setKeyDerivation(int value)
    {
        try
        {
            engine.setKdfType(value);
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }


    /**
     * Sets the KeyDerivation enum value name for the cipher.
     */
    public void setKeyDerivationName(String value)
    {
        try
        {
            // The accepted names are PBKDF1 and PBKDF2 in any letter case; anything else,
            // including null, ends in CmsRuntimeException.
            if (value == null)
            {
                throw new CryptoException4("The Enum string value can't be null.");
            }

            if (value.equalsIgnoreCase("PBKDF1"))
            {
                setKeyDerivation(PbkdfMacParams.PBKDF1);
            }
            else if (value.equalsIgnoreCase("PBKDF2"))
            {
                setKeyDerivation(PbkdfMacParams.PBKDF2);
            }
            else
                throw new CryptoException4("The Enum string value '" + value + "' is invalid.");
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }

    /**
     * Derives a final hash from the supplied string.
     *
     * @param value the input string to be converted to a key.
     *
     * @return the resulting derived key string.
     */
    public String derive(String value)
    {
        try
        {
            // Returns the engine's getConfigProperty result for value; no key generation happens
            // in this method.
            return engine.getConfigProperty(value);
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }


    /**
     * Initializes cipher engine state.
     */
    public void init()
    {
        try
        {
            // Runs the engine's key generation with whatever settings it holds at this point.
            engine.generateKey();
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }

    public void reset()
    {
        try
        {
            engine.reset();
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }

    public void dispose()
    {
        try
        {
            // Locks the engine when one exists; nothing in this class unlocks it again.
            if (engine != null)
            {
                engine.lock();
            }
        }
        catch (CryptoException4 e)
        {
            throw new CmsRuntimeException(e);
        }
    }

    public void forwardEvent(int type, String message)
    {
        // Events are dropped while no listener is set; setListener may change the target at any
        // time.
        if (listener != null)
        {
            listener.onValue(type, message);
        }
    }

}
