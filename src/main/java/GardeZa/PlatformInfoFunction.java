/*
 * Formatter that answers platform(detail) by mapping a detail word to a Java system property. It
 * returns "java" when no detail is given or the word is not recognized.
 */
package GardeZa;

import java.util.Properties;

public class PlatformInfoFunction extends SingleValueFormatter implements Formatter2
{
    public PlatformInfoFunction()
    {
    }

    @Override
    public String getSignature()
    {
        return "<rsb:info title='platform([detail])' desc='Returns various aspects of the current runtime.'>" +
            "<input name='detail' desc='The optional information sought about the platform. If detail is not specified, Java or .NET is returned. The allowed values are osname, osversion, version, username.' values='osname, osversion, version, username'/>" +
            "<output desc='The platform information.'/>" + "</rsb:info>";
    }

    @Override
    public String format(String id, String[] args) throws ApiException2
    {
        Properties props;
        String result;
        String detail;

        if (args.length < 1)
        {
            // No argument and a blank argument both return "java".
            return "java";
        }

        detail = args[0];
        if (StringUtil2.isBlank(detail))
        {
            return "java";
        }

        // Map the requested detail to a system property.
        props = System.getProperties();
        // Matching ignores case, so "OSName" and "osname" both read os.name; "majorversion" reads
        // java.specification.version.
        detail = detail.toLowerCase();
        if (detail.equals("version"))
        {
            result = props.getProperty("java.version");
        }
        else if (detail.equals("osversion"))
        {
            result = props.getProperty("os.version");
        }
        else if (detail.equals("osname"))
        {
            result = props.getProperty("os.name");
        }
        else if (detail.equals("username"))
        {
            result = props.getProperty("user.name");
        }
        else if (detail.equals("majorversion"))
        {
            result = props.getProperty("java.specification.version");
        }
        else
        {
            // An unrecognized detail falls back to "java" rather than raising an error.
            result = "java";
        }

        return result;
    }
}
