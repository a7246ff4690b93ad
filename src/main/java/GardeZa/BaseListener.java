/*
 * Declares a listener type that adds no members to CoreListener.
 */
package GardeZa;

public interface BaseListener extends CoreListener {
}
