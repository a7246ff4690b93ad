package LanneTro;

/**
 * Creates the JSSE TLS provider of a socket component.
 */
class SslProviderFactory
{
    /**
     * null when no JSSE provider can be set up; the component then reports that none was found.
     */
    static SslProviderAdapter create(ErrorReportingTracer owner, Object lock)
    {
        try
        {
            return new SslProviderAdapter(owner, lock);
        }
        catch (Throwable e)
        {
            return null;
        }
    }
}
