package GardeZa;

/**
 * Marker type with no members beyond those of BlockCipher.
 */
public interface Transformable extends BlockCipher
{
}
