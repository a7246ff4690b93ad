package GardeZa;

/**
 * The mathpow formatter: the same as pow; everything comes from PowerAttributeFormatter.
 */
public class Expression4 extends PowerAttributeFormatter
{
}
