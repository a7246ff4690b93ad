package LanneTro;

/**
 * The find formatter: the same as lfind; everything comes from SubstringIndexFormatter.
 */
public class FindFormatter extends SubstringIndexFormatter
{
}
