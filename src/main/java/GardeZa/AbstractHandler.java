/*
 * Declares an empty abstract base type that adds no state or behavior.
 */
package GardeZa;

public abstract class AbstractHandler {
}
