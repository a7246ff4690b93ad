package LanneTro;

/**
 * An abstract base class.
 */
public abstract class AbstractBase2
{
	/**
	 * Default constructor.
	 */
	protected AbstractBase2()
	{
	}
}
