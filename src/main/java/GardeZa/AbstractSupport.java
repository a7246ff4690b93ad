package GardeZa;

/**
 * Base class of support classes.
 */
public abstract class AbstractSupport {
	/**
	 * Constructor
	 */
	protected AbstractSupport() {
	}
}
