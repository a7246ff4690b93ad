package GardeZa;

/**
 * Base of the settings objects that are copied with clone.
 */
public class ConfigBase implements Cloneable {
}
