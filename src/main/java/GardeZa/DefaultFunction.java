/*
 * Adds no members; all behaviour is inherited from PathRootFormatter.
 */
package GardeZa;

public class DefaultFunction extends PathRootFormatter {
}
