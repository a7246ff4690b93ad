package LanneTro;

/**
 * Path constants of remote file systems.
 */
public final class PathConstants
{
    /**
     * The separator of remote paths, whatever the local one.
     */
    public static final String SEPARATOR = "/";

    private PathConstants()
    {
    }
}
