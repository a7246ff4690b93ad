package GardeZa;

import java.io.File;
import java.util.ArrayList;

/**
 * This class is used to replace environment variable references with the corresponding 
 * system environment values.
 */
public class PathExpander 
{
    // Lock guarding the lazy initialization of the variable list.
    private static Object lock = new Object();

    // List of known variable names.
    private static ArrayList<NamedValue> variables = null;

    /**
     * Expands essential path variables.
     * 
     * @param path the path to expand
     * @return resolved path (path, the identity, if no translation can be made).
     */
    public static String expandPath(String path)
    {
        // Test null or empty strings.
        if (StringUtil.isEmpty(path)) {
            return path;
        }

        // Test initialize the list of variables.
        synchronized (lock)
        {
            // The list is filled under the lock only. Afterwards it is read without locking, which
            // relies on it never changing.
            if (variables == null)
            {
                variables = new ArrayList<NamedValue>();
                // Only these two prefixes are recognized, compared case-insensitively at the start
                // of the path.
                variables.add(new NamedValue("%APPDATA%"));
                variables.add(new NamedValue("%PROGRAMFILES%"));
            }
        }

        String upper = path.toUpperCase();

        String value = null;

        for (NamedValue variable : variables)
        {
            if (upper.startsWith(variable.value))
            {
                value = path.substring(variable.value.length());

                if (value.length() > 0) {

                    // Consider only complete paths.
                    if (value.charAt(0) != '/' && value.charAt(0) != '\\') {
                        break;
                    }

                    // Parse the value part by skipping the separator.
                    value = value.substring(1); 
                }

                // For example, "%APPDATA%" becomes "APPDATA".
                String key = variable.value.substring(1, variable.value.length() - 1); // strip percentages.
                String eval = System.getenv(key);

                // An undefined or empty variable leaves the path unchanged.
                if (!StringUtil.isEmpty(eval))
                {
                    // Resolve substitution.
                    path = stripTrailingSeparator(eval) + File.separator + value;
                }

                // Only the first matching variable is expanded.
                break;
            }
        }

        return path;
    }

    /**
     * Strips the trailing directory separator from the specified string.
     * 
     * @param source source string
     * @return stripped source value.
     */
    private static String stripTrailingSeparator(String source)
    {
        // Removes at most one trailing separator.
        if (source.endsWith("/") || source.endsWith("\\")) {
            source = source.substring(0, source.length() - 1);
        }
        
        return source;
    }
}
