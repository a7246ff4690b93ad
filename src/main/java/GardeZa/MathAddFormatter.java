package GardeZa;

/**
 * The mathadd formatter: the same as add; everything comes from AddFormatter.
 */
public class MathAddFormatter extends AddFormatter
{
}
