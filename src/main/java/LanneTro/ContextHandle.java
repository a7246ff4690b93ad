/*
 * Interface with no members of its own; it only extends StatusCallback3.
 */
package LanneTro;

public abstract interface ContextHandle extends StatusCallback3
{
}
