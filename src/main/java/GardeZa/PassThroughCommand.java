package GardeZa;

/**
 * Names as command lines and column lists compare them.
 */
public class PassThroughCommand {

    /**
     * The name without surrounding blanks and without the leading dashes of a command-line
     * option, so "--port" and "port" name the same entry.
     */
    public static String normalizeName(String name) {
        String result = (name == null) ? "" : name.trim();
        while (result.startsWith("-")) {
            result = result.substring(1);
        }
        return result;
    }
}
