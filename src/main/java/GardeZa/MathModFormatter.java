package GardeZa;

/**
 * The mathmod formatter: the same as modulus; everything comes from ModulusFunction.
 */
public class MathModFormatter extends ModulusFunction
{
}
