package LanneTro;

/**
 * A <code>StrengthPair</code> pairs an engine name with a mode.
 */
public class StrengthPair extends Schema
{
    /**
     * Creates a <code>StrengthPair</code> instance.
     *
     * @param engineName The name of the encryption engine.
     *
     * @param mode The engine mode.
     */
    public StrengthPair(Object engineName, Object mode)
    {
        // The 7 selects the schema kind. The engine name and mode are passed through unchanged.
        super(engineName, mode, 7);
    }

    /**
     * Set the encryption engine's mode.
     *
     * @param mode The engine's mode.
     *
     * @see #setXteaVariant
     */
    public void setEngineMode(int mode)
    {
        // The mode is stored through the XTEA variant slot, so the two share one value.
        setXteaVariant(mode);
    }

    /**
     * Get the encryption engine's mode.
     *
     * @return The engine mode.
     *
     * @see #getXteaVariant
     */
    public int openStreams()
    {
        // This reads back the value set by setEngineMode.
        return getXteaVariant();
    }
}
