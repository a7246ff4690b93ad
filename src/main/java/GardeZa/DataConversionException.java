package GardeZa;

/**
 * A value that cannot be read as the type asked for.
 */
public class DataConversionException extends Exception
{
}
