package GardeZa;

/**
 * Base of the values that copy themselves field by field through clone().
 */
public abstract class MimeBodyBase implements Cloneable {
}
