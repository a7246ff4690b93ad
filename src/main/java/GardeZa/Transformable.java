package GardeZa;

/**
 * Marker type with no members beyond those of LogListener2.
 */
public interface Transformable extends LogListener2
{
}
