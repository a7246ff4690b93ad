/*
 * String constants, each an ns element that pairs a formatter prefix (Path, Date, HTML,
 * Miscellaneous, Math, String, Graphic, JSON, Chart, Feed) with the namespace name under which
 * that formatter family is registered, followed by plain text constants for boolean and empty
 * values. STRING_NS and STRING_NS_ALT hold the same text. Every member is public static final, so
 * callers read the values directly and never create an instance.
 */
package LanneTro;

/**
 * Provides predefined formatter namespace constants.
 */
public class FormatterNamespaces {
    //
    // Path manipulation formatter.
    //
    public static final String PATH_NS = "<ns prefix='Path'           name='http://www.ns.example/formatters/path' />";

    //
    // Date manipulation formatter.
    //
    public static final String DATE_NS = "<ns prefix='Date'           name=http://www.ns.example/formatters/date />";

    //
    // HTML formatter.
    //
    public static final String HTML_NS = "<ns prefix=HTML             name=http://www.ns.example/formatters/html />";

    //
    // Miscellaneous formatter.
    //
    public static final String MISC_NS = "<ns prefix=Miscellaneous    name=http://www.ns.example/formatters/misc />";

    //
    // Math formatter.
    //
    public static final String MATH_NS = "<ns prefix=Math             name=http://www.ns.example/formatters/math />";

    //
    // String manipulation formatter.
    //
    public static final String STRING_NS = "<ns prefix=String         name=http://www.ns.example/formatters/string />";

    //
    // String manipulation formatter.
    //
    public static final String STRING_NS_ALT = "<ns prefix=String         name=http://www.ns.example/formatters/string />";

    //
    // Graphics formatter.
    //
    public static final String GRAPHIC_NS = "<ns prefix='Graphic'    name='http://www.ns.example/formatters/graphics' />";

    //
    // JSON formatter.
    //
    public static final String JSON_NS = "<ns prefix='JSON'             name='http://www.ns.example/formatters/json' />";

    //
    // Chart formatter.
    //
    public static final String CHART_NS = "<ns prefix='Chart'          name='http://www.ns.example/ns?GChartFormatter/v1'/>";

    //
    // Feed manipulation formatter.
    //
    public static final String FEED_NS = "<ns prefix='Feed' name='http://www.ns.example/ns?FeedFormatter/v1'/>";

    //
    // Boolean values.
    //
    public static final String TRUE_VALUE = "true";
    /**
     * TRUE_VALUE and FALSE_VALUE are the lowercase text forms "true" and "false", for code that
     * compares or writes boolean values as strings.
     */
    public static final String FALSE_VALUE = "false";

    //
    // Empty values.
    //
    public static final String EMPTY_VALUE = "";

}
