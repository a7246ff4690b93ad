package LanneTro;

/**
 * Writes name=value pairs into a connection string such as "server=localhost;port=6379". A
 * value holding a separator, a quote or spaces at either end is put in double quotes, with inner
 * double quotes doubled.
 */
public class Listener2 {
    private final StringBuilder buffer = new StringBuilder();

    public void add(String name, String value) {
        // The separator goes only between entries, with none leading or trailing.
        if (buffer.length() > 0) {
            buffer.append(';');
        }
        buffer.append(name).append('=').append(quote(value));
    }

    public void put(String name, String value) { add(name, value); }

    public String build() {
        return buffer.toString();
    }

    private static String quote(String value) {
        if (value == null) {
            return "";
        }
        boolean quoted = value.length() > 0
                && (value.indexOf(';') >= 0 || value.indexOf('=') >= 0 || value.indexOf('"') >= 0
                    || value.indexOf('\'') >= 0 || Character.isWhitespace(value.charAt(0))
                    || Character.isWhitespace(value.charAt(value.length() - 1)));
        return quoted ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }
}
