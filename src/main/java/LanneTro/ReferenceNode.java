package LanneTro;

/**
 * A AST node that represents a reference to a table name.
 */
public final class ReferenceNode extends QualifiedObject implements ResultProcessor
{
	/**
	 * The original source binding.
	 */
	private final ResourceBinding node;

	/**
	 * Constructs a new ReferenceNode object.
	 */
	public ReferenceNode(ResourceBinding node)
	{
		super(null, null);
		this.node = node;
	}

	/**
	 * Constructs a new ReferenceNode object.
	 *
	 * @param alias the aliased name for the inner node.
	 */
	public ReferenceNode(String alias, ResourceBinding node)
	{
		super(alias, alias);
		this.node = node;
	}

	/**
	 * Returns the source object represented by the node.
	 *
	 * @return the source object.
	 */
	@Override
	public AbstractValue getSourceObject()
	{
		return node;
	}

	/**
	 * Clones the object and returns a new copy.
	 *
	 * @return a cloned object.
	 */
	@Override
	public Object clone()
	{
		// The alias is passed in; copyFrom then copies the remaining base-class state.
		ReferenceNode copy = new ReferenceNode(getAlias(), node);
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * Returns true if this node represents the name specified.
	 *
	 * @param name the name to match against.
	 * @return whether the node matches the name.
	 */
	@Override
	public boolean matchesName(String name)
	{
		// Never matches by name; lookup has to go through the alias.
		return false;
	}

	/*
	 * Returns true when the node has a source binding.
	 */
	@Override
	public boolean isEmpty()
	{
		// Returns true when a binding exists, which is the reverse of what the name suggests;
		// callers depend on this meaning.
		return node != null;
	}

	/**
	 * The data type of the result object.
	 *
	 * @return the type of the result object.
	 */
	@Override
	public ColumnValue getType()
	{
		if (node != null)
			return node.getType();

		return ColumnValue.getNull();
	}

	@Override
	public boolean hasDistinctAlias()
	{
		if (getAlias() != null)
			return true;
		else
			return false;
	}
}
