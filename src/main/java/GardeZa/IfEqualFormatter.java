package GardeZa;

/**
 * The ifequal formatter: the same as equals; everything comes from IfEqualsFunction.
 */
public class IfEqualFormatter extends IfEqualsFunction
{
}
