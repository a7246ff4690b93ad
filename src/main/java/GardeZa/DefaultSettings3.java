package GardeZa;

/**
 * Sponge preset that fixes its digest size and rate before running the shared initialization.
 */
public class DefaultSettings3 extends PermutationSponge
{
    public DefaultSettings3() {
        digestLength = 384;
        rate = 104;

        // A failure in initialize() is swallowed, so construction always succeeds and may leave
        // partly initialized settings.
        try {
            initialize();
        }
        catch (Exception e) {
            //ignore exception
        }
    }

    /**
     * Builds a fresh preset and copies the current state over it, so the clone keeps any later
     * changes.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DefaultSettings3 clone = new DefaultSettings3();
        copyTo(clone);
        return clone;
    }
}
