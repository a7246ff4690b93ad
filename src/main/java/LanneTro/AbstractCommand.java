/*
 * Abstract subtype of AbstractStage that declares no members of its own.
 */
package LanneTro;

public abstract class AbstractCommand extends AbstractStage
{
}
