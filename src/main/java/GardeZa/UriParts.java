/*
 * Thin wrapper over a java.net.URI parsed once in the constructor, which throws URISyntaxException
 * on bad input. getPath and getRequestPath both return the URI path.
 */
package GardeZa;

import java.net.URI;
import java.net.URISyntaxException;

public class UriParts
{
    private URI uri;
    public UriParts(String uriPart) throws URISyntaxException
    {
        uri = new URI( uriPart);
    }

    public String getHost()
    {
        return uri.getHost();
    }
    public String getPath()
    {
        return uri.getPath();
    }
    public String getRequestPath()
    {
        return uri.getPath();
    }

    public int getEffectivePort()
    {
        return uri.getPort() > 0 ? uri.getPort() : defaultPortForScheme();
    }

    private int defaultPortForScheme()
    {
        // getScheme returns null for a relative URI, which has no default port.
        String scheme = getScheme();
        int ret = -1;
        if( scheme == null)
            return ret;
        if( scheme.equals( "http"))
            ret = 80;
        else if( scheme.equals( "https"))
            ret = 443;
        else if( scheme.equals( "ftp"))
            ret = 21;
        else if( scheme.equals( "ssh"))
            ret = 22;
        return ret;
    }

    public String getScheme()
    {
        return uri.getScheme();
    }
     public boolean hasDefaultPort()
     {
         return getEffectivePort() == defaultPortForScheme();
     }
}
