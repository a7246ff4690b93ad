/*
 * Holds four option-parsing message templates, which are set once in the static initializer. The
 * {0} in two of them is a placeholder the caller fills, for example with the unrecognized option.
 */
package LanneTro;

class ErrorMessages2
{
    static String MISSING_LONG_OPTION;
    static String MISSING_LONG_OR_SHORT_OPTION;
    static String UNRECOGNIZED_OPTION;
    static String MISSING_OPTION_ARGUMENT;

    static {
        ErrorMessages2.MISSING_LONG_OPTION = "The long option is missing.";
        ErrorMessages2.MISSING_LONG_OR_SHORT_OPTION = "Either the long or short option is missing.";
        ErrorMessages2.UNRECOGNIZED_OPTION = "Unrecognized option: {0}.";
        ErrorMessages2.MISSING_OPTION_ARGUMENT = "Missing argument for option: {0}.";
    }
}
