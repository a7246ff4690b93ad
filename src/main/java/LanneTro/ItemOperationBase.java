/*
 * Abstract subclass of CursorBase that declares no members of its own.
 */
package LanneTro;

public abstract class ItemOperationBase extends CursorBase
{
}
