package LanneTro;

/**
 * The mathpow formatter: the same as pow.
 */
public class NormalizeException extends PowFormatter
{
}
