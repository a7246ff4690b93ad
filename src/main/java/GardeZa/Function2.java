package GardeZa;

/**
 * A function or formatter that scripts and queries can call by name.
 */
public interface Function2 extends Formatter2 {
}
