package GardeZa;

/**
 * The mathround formatter: the same as round; everything comes from RoundFormatter.
 */
public class MathRoundFormatter extends RoundFormatter
{
}
