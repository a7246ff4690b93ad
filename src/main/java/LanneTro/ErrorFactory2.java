package LanneTro;

/**
 * The error messages of the SQL functions, under the name some functions use for them.
 */
public class ErrorFactory2 extends ErrorMessages {
}
