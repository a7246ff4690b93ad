/*
 * A SqliteDialect whose default driver name is the string given to its constructor.
 */
package LanneTro;

class NamedStringElement extends SqliteDialect
{
	public NamedStringElement(String name)
	{
		super();
		_name = name;
	}

	@Override
	public String defaultDriverName()
	{
		return _name;
	}

	private String _name;
}
