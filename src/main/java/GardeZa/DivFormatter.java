package GardeZa;

/**
 * The div formatter: the same as divide; everything comes from DivideFunction.
 */
public class DivFormatter extends DivideFunction
{
}
