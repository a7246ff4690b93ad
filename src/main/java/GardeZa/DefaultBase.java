/*
 * Subclass of ArrayAverageFormatter that adds nothing of its own.
 */
package GardeZa;

public class DefaultBase extends ArrayAverageFormatter {
}
