package GardeZa;

/**
 * Adds no members of its own.
 */
public class EmptyDocument extends DocumentBase
{
}
