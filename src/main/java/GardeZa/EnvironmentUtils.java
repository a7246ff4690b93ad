package GardeZa;

import java.util.Hashtable;

/**
 * Helpers that read connection strings, sizes and statement parameters.
 */
public class EnvironmentUtils {

    /**
     * The kind of a header's value; UNKNOWN until one is set.
     */
    public enum Kind { UNKNOWN }

    /**
     * The name and value pairs of a connection string, keyed by the lower-cased name. A name
     * given without a value maps to an empty string; a later pair of the same name wins.
     */
    public static Hashtable<String, String> parseConnectionString(String text) throws ApiException2 {
        Hashtable<String, String> result = new Hashtable<String, String>();
        ScriptParser parser = new ScriptParser(text);
        for (MfRecord record = parser.next(); record != null; record = parser.next()) {
            result.put(record.name.toLowerCase(), record.value == null ? "" : record.value);
        }
        return result;
    }

    public static Hashtable<String, String> parseProperties(String text) throws ApiException2 { return parseConnectionString(text); }

    public static Hashtable<String, String> parseSettings(String text) throws ApiException2 { return parseConnectionString(text); }

    /**
     * A size given as a whole number, such as "2000".
     */
    public static int parseSize(String text) throws ApiException2 {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ex) {
            throw new ApiException2("", StringUtil.format("Invalid size value [{0}].", new String[] { text }));
        }
    }

    /**
     * The parameter of that name, compared without case, or null when the statement has none.
     */
    public static ParameterDeclaration findParameter(ExecutionContext parameters, String name) {
        if (parameters != null) {
            for (ParameterDeclaration parameter : parameters) {
                if (parameter.getName() != null && parameter.getName().equalsIgnoreCase(name)) {
                    return parameter;
                }
            }
        }
        return null;
    }
}
