/*
 * Holds a catalog, schema and name triple, each defaulting to an empty string, with a
 * null-tolerant copy and equality check.
 */
package LanneTro;

public class QualifiedName
{
	private String catalog;
	private String schema;
	private String name;

	public QualifiedName()
	{
		this("","","");
	}

	public QualifiedName(String catalog, String schema)
	{
		this(catalog, schema, "");
	}

	public QualifiedName(String catalog, String schema, String name)
	{
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
	}

	public String getCatalog()
	{
		return this.catalog;
	}

	public String getSchema()
	{
		return this.schema;
	}

	public String getName()
	{
		return this.name;
	}

	public void setCatalog(String value) throws PacketException
	{
		this.catalog = value;
	}

	public void setSchema(String value) throws PacketException
	{
		this.schema = value;
	}

	public void setName(String value) throws PacketException
	{
		this.name = value;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Null gives null, and any other object that is not a QualifiedName gives an empty instance
	 * rather than an error.
	 */
	public static QualifiedName copyOf(Object obj)
	{
		if(obj == null)
		{
			return null;
		}

		// New
		QualifiedName tmp = new QualifiedName();

		// Set Values
		if(obj instanceof QualifiedName)
		{
			tmp.catalog = ((QualifiedName)obj).catalog;
			tmp.schema = ((QualifiedName)obj).schema;
			tmp.name = ((QualifiedName)obj).name;
		}

		// Return Values
		return tmp;
	}

	/**
	 * A null argument counts as an empty name, so isEqual(null, new QualifiedName()) is true; a
	 * non-null argument that is not a QualifiedName throws ClassCastException at the cast.
	 */
	public static boolean isEqual(Object val1, Object val2)
	{
		QualifiedName tmp1;
		QualifiedName tmp2;

		if(val1 == null)
		{
			tmp1 = new QualifiedName();
		}
		else
		{
			tmp1 = (QualifiedName)val1;
		}

		if(val2 == null)
		{
			tmp2 = new QualifiedName();
		}
		else
		{
			tmp2 = (QualifiedName)val2;
		}

		// All three parts are compared with case-sensitive String.equals.
		return tmp1.catalog.equals(tmp2.catalog) &&
				tmp1.schema.equals(tmp2.schema) &&
				tmp1.name.equals(tmp2.name);
	}
}
