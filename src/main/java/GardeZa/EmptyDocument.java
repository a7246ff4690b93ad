package GardeZa;

/**
 * The greaterthan formatter: the same as isgreater; everything comes from IsGreaterFormatter.
 */
public class EmptyDocument extends IsGreaterFormatter
{
}
