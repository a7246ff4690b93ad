/*
 * Adds no members of its own; implementers take on the StatusCallback3 contract unchanged.
 */
package LanneTro;

public interface ExtendedInterface extends StatusCallback3
{

}
