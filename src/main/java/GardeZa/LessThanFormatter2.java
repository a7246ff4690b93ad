package GardeZa;

/**
 * The lessthan formatter: the same as isless; everything comes from LessThanFormatter.
 */
public class LessThanFormatter2 extends LessThanFormatter
{
}
