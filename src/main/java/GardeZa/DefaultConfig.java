package GardeZa;

/**
 * Adds nothing to ImplodeFormatter.
 */
public class DefaultConfig extends ImplodeFormatter {

}
