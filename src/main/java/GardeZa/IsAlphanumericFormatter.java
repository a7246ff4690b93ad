package GardeZa;

/**
 * The isalphanumeric formatter: the same as isalphanum; everything comes from IsAlphaNumFormatter.
 */
public class IsAlphanumericFormatter extends IsAlphaNumFormatter
{
}
