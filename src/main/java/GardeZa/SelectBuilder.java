/*
 * Declares a type that adds no members to CodeMessageListener.
 */
package GardeZa;

public interface SelectBuilder extends CodeMessageListener {
}
