/*
 * Declares no members of its own; all behaviour comes from AbsolutePathFunction under a separate
 * type name.
 */
package LanneTro;

public class NoOpStatement extends AbsolutePathFunction
{

}
