/*
 * Subclass of ImplodeFunction that adds nothing and inherits all its behaviour.
 */
package LanneTro;

public class DefaultImplodeFunction extends ImplodeFunction
{
}
