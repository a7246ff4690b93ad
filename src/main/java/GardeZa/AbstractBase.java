/*
 * Abstract SlotContainer subtype that adds no members of its own.
 */
package GardeZa;

public abstract class AbstractBase extends SlotContainer {

}
