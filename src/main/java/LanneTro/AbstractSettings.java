package LanneTro;

/**
 * Base of the settings objects that are copied with clone.
 */
public abstract class AbstractSettings implements Cloneable {
}
