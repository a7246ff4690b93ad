/*
 * Exposes the settings of an OcraSession as typed properties: each getter or setter forwards to
 * one engine property, and every ConfigException from the engine comes back as a
 * CodedRuntimeException. The constructor builds the engine, passing this object to it twice, and
 * loads defaults; onEvent hands messages on to the optional listener. Integer-coded properties
 * have index and name forms for mode, source and digest. Byte properties accept a whole array,
 * which is cloned, a range of an array, or text encoded in the engine's code page. reset, finish,
 * flush, isReady and close call engine operations directly.
 */
package LanneTro;

public class CryptoSettings2 implements Tagged
{
    /**
     * Mode indexes, stored as the engine's challenge format and named by getModeName and
     * setModeName.
     */
    public static final int ALPHANUMERIC_MODE = 0;
    public static final int NUMERIC_MODE = 1;
    public static final int HEX_MODE = 2;
    /**
     * Source indexes, stored as the engine's challenge type.
     */
    public static final int RANDOM_SOURCE = 0;
    public static final int SIGNATURE_SOURCE = 1;
    /**
     * Digest indexes, stored as the engine's hash algorithm.
     */
    public static final int SHA1_DIGEST = 0;
    public static final int SHA256_DIGEST = 1;
    public static final int SHA512_DIGEST = 2;
    /**
     * Holds every setting; apart from the listener, this class keeps no state of its own.
     */
    private OcraSession engine = null;
    private MessageListener3 listener = null;

    public CryptoSettings2()
    {
        // Without a listener, onEvent drops every message.
        this(null);
    }

    public CryptoSettings2(MessageListener3 messageListener)
    {
        listener = messageListener;
        try
        {
            engine = new OcraSession(this,this);
            // initializing stays true while the defaults below are applied and is cleared after
            // them.
            engine.initializing = true;
            engine.setStrict(false);
            // The defaults leave every byte property and the suite string empty, all flags false,
            // the counter 0 and the format, type and hash indexes 0, so getCounter starts at 8 and
            // getLength at 6.
            engine.setChallenge(new byte[0]);
            engine.setChallengeFormat(0);
            engine.setSessionData(new byte[0]);
            engine.setChallengeLength(8);
            engine.setChallengeType(0);
            engine.setCounter(0L);
            engine.setHashAlgorithm(0);
            engine.setKey(new byte[0]);
            engine.setOcraSuite("");
            engine.setPassword(new byte[0]);
            engine.setCounterIncluded(false);
            engine.setPasswordIncluded(false);
            engine.setTimeIncluded(false);
            engine.setResponse(new byte[0]);
            engine.setResponseLength(6);
        }
        catch (ConfigException e)
        {
        }
        // Runs even when a default setter throws a ConfigException, which is swallowed and leaves
        // the later defaults unapplied.
        engine.initializing = false;
    }

    public void setListener(MessageListener3 messageListener)
    {
        // May be swapped or cleared with null at any time; onEvent reads it on each call.
        listener = messageListener;
    }

    /**
     * Returns the engine's challenge; getKeyBytes, getSalt, getIv and getTail likewise read the
     * engine's session data, key, password and response.
     */
    public byte[] getPayload()
    {
        return engine.getChallenge();
    }

    public void setPayload(byte[] payload)
    {
        try
        {
            // Cloning keeps later writes to the caller's array from reaching the engine through
            // this call; null is passed on unchanged.
            engine.setChallenge((payload != null) ? (payload.clone()) : null);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public void setPayloadRange(byte[] data, int start, int length)
    {
        try
        {
            engine.setChallenge(StringUtil3.copyRange(data,start,length));
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public void setPayloadText(String text)
    {
        try
        {
            // Text becomes bytes in the engine's code page as it stands at the time of this call.
            engine.setChallenge(StringUtil3.toBytes(text,engine.getCodePage()));
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public int getModeIndex()
    {
        return engine.getChallengeFormat();
    }

    /**
     * Maps the stored index back to a name, e.g. 1 gives NUMERIC; any index other than 0, 1 or 2
     * throws a ConfigException, rethrown wrapped.
     */
    public String getModeName()
    {
        try
        {
            int index = getModeIndex();
            switch (index)
            {
                case ALPHANUMERIC_MODE:
                    return "ALPHANUMERIC";
                case NUMERIC_MODE:
                    return "NUMERIC";
                case HEX_MODE:
                    return "HEX";
                default:
                    throw new ConfigException("The Enum value '" + index + "' is invalid.");
            }
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * This class adds no range check of its own before passing the index on.
     */
    public void setModeIndex(int index)
    {
        try
        {
            engine.setChallengeFormat(index);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * Matching ignores case, so "hex" selects HEX_MODE. Null or an unknown name throws a
     * ConfigException, rethrown as CodedRuntimeException; a failure inside setModeIndex is already
     * wrapped and passes through this catch untouched.
     */
    public void setModeName(String name)
    {
        try
        {
            if (name == null)
                throw new ConfigException("The Enum string value can't be null.");
            if (name.equalsIgnoreCase("ALPHANUMERIC"))
                setModeIndex(ALPHANUMERIC_MODE);
            else if (name.equalsIgnoreCase("NUMERIC"))
                setModeIndex(NUMERIC_MODE);
            else if (name.equalsIgnoreCase("HEX"))
                setModeIndex(HEX_MODE);
            else
                throw new ConfigException("The Enum string value '" + name + "' is invalid.");
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public byte[] getKeyBytes()
    {
        return engine.getSessionData();
    }

    public void setKeyBytes(byte[] bytes)
    {
        try
        {
            engine.setSessionData((bytes != null) ? (bytes.clone()) : null);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public void setKeyBytesRange(byte[] bytesArray, int start, int length)
    {
        try
        {
            engine.setSessionData(StringUtil3.copyRange(bytesArray,start,length));
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public void setKeyText(String text)
    {
        try
        {
            engine.setSessionData(StringUtil3.toBytes(text,engine.getCodePage()));
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * Reads the engine's challenge length; the engine counter itself is exposed through
     * getTimestamp and setTimestamp.
     */
    public int getCounter()
    {
        return engine.getChallengeLength();
    }

    /**
     * The argument becomes the challenge length, 8 after construction.
     */
    public void setCounter(int digits)
    {
        try
        {
            engine.setChallengeLength(digits);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public int getSourceIndex()
    {
        return engine.getChallengeType();
    }

    /**
     * Only 0 and 1 have names: 1 gives SIGNATURE, while 2 throws.
     */
    public String getSourceName()
    {
        try
        {
            int index = getSourceIndex();
            switch (index)
            {
                case RANDOM_SOURCE:
                    return "RANDOM";
                case SIGNATURE_SOURCE:
                    return "SIGNATURE";
                default:
                    throw new ConfigException("The Enum value '" + index + "' is invalid.");
            }
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public void setSourceIndex(int index)
    {
        try
        {
            engine.setChallengeType(index);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * Matched case-insensitively like setModeName; anything but RANDOM or SIGNATURE throws.
     */
    public void setSourceName(String name)
    {
        try
        {
            if (name == null)
                throw new ConfigException("The Enum string value can't be null.");
            if (name.equalsIgnoreCase("RANDOM"))
                setSourceIndex(RANDOM_SOURCE);
            else if (name.equalsIgnoreCase("SIGNATURE"))
                setSourceIndex(SIGNATURE_SOURCE);
            else
                throw new ConfigException("The Enum string value '" + name + "' is invalid.");
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * Reads the engine counter, a long that is 0 after construction.
     */
    public long getTimestamp()
    {
        return engine.getCounter();
    }

    public void setTimestamp(long value)
    {
        try
        {
            engine.setCounter(value);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public int getDigestIndex()
    {
        return engine.getHashAlgorithm();
    }

    /**
     * Index 2 gives SHA512; any value outside 0 to 2 throws.
     */
    public String getDigestName()
    {
        try
        {
            int index = getDigestIndex();
            switch (index)
            {
                case SHA1_DIGEST:
                    return "SHA1";
                case SHA256_DIGEST:
                    return "SHA256";
                case SHA512_DIGEST:
                    return "SHA512";
                default:
                    throw new ConfigException("The Enum value '" + index + "' is invalid.");
            }
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public void setDigestIndex(int index)
    {
        try
        {
            engine.setHashAlgorithm(index);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * Accepts SHA1, SHA256 or SHA512 in any case, e.g. "sha256" selects index 1.
     */
    public void setDigestName(String name)
    {
        try
        {
            if (name == null)
                throw new ConfigException("The Enum string value can't be null.");
            if (name.equalsIgnoreCase("SHA1"))
                setDigestIndex(SHA1_DIGEST);
            else if (name.equalsIgnoreCase("SHA256"))
                setDigestIndex(SHA256_DIGEST);
            else if (name.equalsIgnoreCase("SHA512"))
                setDigestIndex(SHA512_DIGEST);
            else
                throw new ConfigException("The Enum string value '" + name + "' is invalid.");
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public byte[] getSalt()
    {
        return engine.getKey();
    }

    public void setSalt(byte[] salt)
    {
        try
        {
            engine.setKey((salt != null) ? (salt.clone()) : null);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public void setSaltRange(byte[] data, int start, int length)
    {
        try
        {
            engine.setKey(StringUtil3.copyRange(data,start,length));
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public void setSaltText(String text)
    {
        try
        {
            engine.setKey(StringUtil3.toBytes(text,engine.getCodePage()));
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * The label is the engine's OCRA suite string, empty after construction.
     */
    public String getLabel()
    {
        return engine.getOcraSuite();
    }

    public void setLabel(String label)
    {
        try
        {
            engine.setOcraSuite(label);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public byte[] getIv()
    {
        return engine.getPassword();
    }

    public void setIv(byte[] bytes)
    {
        try
        {
            engine.setPassword((bytes != null) ? (bytes.clone()) : null);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public void setIvRange(byte[] data, int start, int length)
    {
        try
        {
            engine.setPassword(StringUtil3.copyRange(data,start,length));
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public void setIvText(String text)
    {
        try
        {
            engine.setPassword(StringUtil3.toBytes(text,engine.getCodePage()));
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * Flags one, two and three are the engine's counter-included, password-included and
     * time-included switches, all false after construction.
     */
    public boolean isFlagOne()
    {
        return engine.isCounterIncluded();
    }

    public void setFlagOne(boolean flag)
    {
        try
        {
            engine.setCounterIncluded(flag);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public boolean isFlagTwo()
    {
        return engine.isPasswordIncluded();
    }

    public void setFlagTwo(boolean flag)
    {
        try
        {
            engine.setPasswordIncluded(flag);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public boolean isFlagThree()
    {
        return engine.isTimeIncluded();
    }

    public void setFlagThree(boolean flag)
    {
        try
        {
            engine.setTimeIncluded(flag);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public byte[] getTail()
    {
        return engine.getResponse();
    }

    public void setTail(byte[] tail)
    {
        try
        {
            engine.setResponse((tail != null) ? (tail.clone()) : null);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public void setTailRange(byte[] data, int start, int length)
    {
        try
        {
            engine.setResponse(StringUtil3.copyRange(data,start,length));
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    public void setTailText(String text)
    {
        try
        {
            engine.setResponse(StringUtil3.toBytes(text,engine.getCodePage()));
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * Reads the engine's response length, 6 after construction.
     */
    public int getLength()
    {
        return engine.getResponseLength();
    }

    public void setLength(int length)
    {
        try
        {
            engine.setResponseLength(length);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * Calls the engine's applySuite, not its reset; flush is the method that calls engine.reset.
     */
    public void reset()
    {
        try
        {
            engine.applySuite();
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * Returns whatever the engine's config call gives for name.
     */
    public String describe(String name)
    {
        try
        {
            return engine.config(name);
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * Calls the engine's syncFields.
     */
    public void finish()
    {
        try
        {
            engine.syncFields();
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * Calls engine.reset; what that clears is up to OcraSession.
     */
    public void flush()
    {
        try
        {
            engine.reset();
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * Gives the engine's verifyResponse result; a ConfigException during verification propagates
     * as CodedRuntimeException rather than as false.
     */
    public boolean isReady()
    {
        try
        {
            return engine.verifyResponse();
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * dispose runs only when an engine exists, and its ConfigException comes back wrapped.
     */
    public void close()
    {
        try
        {
            if (engine != null)
                engine.dispose();
        }
        catch (ConfigException e)
        {
            throw new CodedRuntimeException(e);
        }
    }

    /**
     * With no listener set, the event is dropped.
     */
    public void onEvent(int level, String message)
    {
        if (listener != null)
            listener.onMessage(level,message);
    }

}
