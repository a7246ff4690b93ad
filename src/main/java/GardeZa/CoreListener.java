package GardeZa;

/**
 * The root type of the listeners.
 */
public interface CoreListener {
}
