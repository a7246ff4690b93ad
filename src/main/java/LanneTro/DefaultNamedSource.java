/*
 * A NamedSourceBase that adds nothing; the no-argument constructor passes a null source.
 */
package LanneTro;

public class DefaultNamedSource extends NamedSourceBase
{
	public DefaultNamedSource()
	{
		this(null);
	}

	public DefaultNamedSource(SourceConfig source)
	{
		super(source);
	}
}
