package LanneTro;

/**
 * Adds nothing; everything comes from EqualsFormatter.
 */
public class DefaultEncryptor extends EqualsFormatter
{
}
