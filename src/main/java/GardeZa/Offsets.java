package GardeZa;

/**
 * Marks the channels a remoting connection sends its messages through.
 */
public interface Offsets {
}
