package LanneTro;

/**
 * Base of ODataProperty: makes it Cloneable, so that its public clone() copies the property
 * through Object.clone().
 */
public abstract class DerFieldB implements Cloneable {
}
