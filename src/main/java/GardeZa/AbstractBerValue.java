/*
 * Declares an abstract SlotContainer subtype that adds no members.
 */
package GardeZa;

public abstract class AbstractBerValue extends SlotContainer
{
}
