package LanneTro;

/**
 * Holds a parameter name, its Literal binding and a value set later; names are compared with
 * FunctionUtil.areEqual.
 */
class ParameterBinding
{
	private String name;

	private Literal binding;

	private Object value;

	public ParameterBinding(String name, Literal binding)
	{
		super();
		this.name = name;
		this.binding = binding;
	}

	public String getName()
	{
		return name;
	}

	public Literal getBinding()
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
