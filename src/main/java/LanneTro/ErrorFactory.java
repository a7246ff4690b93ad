package LanneTro;

/**
 * The messages of the SQL parser and the HTTP client, under the name their callers use.
 */
public class ErrorFactory extends Messages2
{
}
