package GardeZa;

/**
 * A part of a statement that can be copied.
 */
public interface Copyable extends Cloneable {
}
