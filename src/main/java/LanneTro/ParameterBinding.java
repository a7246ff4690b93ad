package LanneTro;

/**
 * Holds a parameter name, its DataType binding and a value set later; names are compared with
 * FunctionUtil.areEqual.
 */
class ParameterBinding
{
	private String name;

	private DataType binding;

	private Object value;

	public ParameterBinding(String name, DataType binding)
	{
		super();
		this.name = name;
		this.binding = binding;
	}

	public String getName()
	{
		return name;
	}

	public DataType getBinding()
	{
		return binding;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public boolean matchesName(String other)
	{
		return FunctionUtil.areEqual(name, other);
	}
}
