package LanneTro;

/**
 * Line endings: the network's CRLF and this machine's own.
 */
public final class LineEndings
{
    public static final byte[] CRLF_BYTES = { 13, 10 };

    public static final byte[] LINE_SEPARATOR_BYTES = lineSeparator().getBytes();

    private LineEndings()
    {
    }

    public static String lineSeparator()
    {
        return System.getProperty("line.separator", "\n");
    }
}
