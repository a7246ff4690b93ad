package GardeZa;

/**
 * Base class for named items.
 */
public abstract class NamedEntity extends AbstractItem implements Acceptor
{
	private final String primaryName;
	private final String alternateName;
	private CipherEngine4 binding;
	
	/**
	 * Constructor.
	 * @param primaryName the primary name.
	 * @param alternateName the alternate name.
	 */
	protected NamedEntity(String primaryName, String alternateName)
	{
		super();

		this.primaryName = primaryName;
		this.alternateName = alternateName;
	}
	
	/**
	 * Get the primary name.
	 * @return the primary name.
	 */
	public String getPrimaryName()
	{
		return primaryName;
	}

	/**
	 * Get the alternate name.
	 * @return the alternate name.
	 */
	public String getAlternateName()
	{
		return alternateName;
	}

	public String getName() { return getPrimaryName(); }

	public String getColumnName() { return getPrimaryName(); }

	public String getAlias() { return getAlternateName(); }

	public boolean hasAlias() { return hasDistinctNames(); }

	public TableRef getTable() { return getParent(); }

	public TableRef getTableRef() { return getParent(); }

	public String getTableName() { return getParentId(); }

	public CipherEngine4 getMetadata() { return getBinding(); }

	public void setMetadata(CipherEngine4 binding) { setBinding(binding); }

	public void bind(CipherEngine4 binding) { setBinding(binding); }

	public CipherEngine4 getFacade() { return getBinding(); }

	public AbstractItem getValueExpression() { return getOuter(); }

	/**
	 * A parameter that refers to another parameter by name takes that parameter's value.
	 */
	public boolean isParameterReference() { return isAnonymous(); }
	
	/**
	 * Get the parent table.
	 * @return the parent table.
	 */
	public TableRef getParent()
	{
		// Base entities have no parent, so getParentId returns null and getQualifiedName has no
		// prefix.
		return null;
	}
	
	/**
	 * Get the parent id.
	 * @return the parent id.
	 */
	public String getParentId()
	{
		TableRef parent = getParent();
		
		return (parent != null) ? parent.getName() : null;		
	}

	/**
	 * Get the qualified name.
	 * @return the qualified name.
	 */
	public String getQualifiedName()
	{
		StringBuffer buffer = new StringBuffer();
		TableRef parent = getParent();
		
		if (parent != null)
		{
			buffer.append(parent.plainName());
		}
				
		// The dot is added only when the parent name is not empty.
		if (buffer.length() > 0)
		{
			buffer.append(".");
		}
		
		// Falls back to the alternate name; with neither name, the result may be just "parent." or
		// an empty string.
		if (getPrimaryName() != null)
		{
			buffer.append(getPrimaryName());
		}
		else if (getAlternateName() != null)
		{
			buffer.append(getAlternateName());
		}
		
		return buffer.toString();
	}
	
	/**
	 * Check whether the item name matches the identifier.
	 * @param itemId the item id.
	 * @return true if the name matches.
	 */
	public abstract boolean matchesName(String itemId);

	/**
	 * Get the outer item.
	 * @return the outer item.
	 */
	public AbstractItem getOuter()
	{
		return null;
	}
	
	/**
	 * Check whether the item is anonymous.
	 * @return true if the item is anonymous.
	 */
	public boolean isAnonymous()
	{
		return false;
	}
	
	/**
	 * Check whether the item is resolvable.
	 * @return true if the item is resolvable.
	 */
	public boolean isResolvable()
	{
		return true;
	}
	
	/**
	 * Get the type library.
	 * @return the type library.
	 */
	public TypedValue resolveLibrary() throws Exception
	{
		AbstractItem outer = getOuter();

		// Without an outer item, the empty value is used.
		return (outer != null) ? outer.getType() : TypedValue.empty();
	}
	
	/**
	 * Get the super type.
	 * @return null - always.
	 */
	public AbstractItem getSuperType()
	{		
		return null;
	}
	
	/**
	 * Check whether the named item has distinct names.
	 * @return true if the type has distinct names.
	 */
	public boolean hasDistinctNames()
	{
		boolean distinctNames = false;

		// Returns false when either name is null, not only when they are equal.
		if ((getPrimaryName() != null) && (getAlternateName() != null))
		{
			if (getPrimaryName().equals(getAlternateName()))
			{
				distinctNames = false;
			}
			else
			{
				distinctNames = true;
			}
		}		

		return distinctNames;
	}	

	/**
	 * Get the binding.
	 * @return the binding.
	 */	
	public CipherEngine4 getBinding()
	{
		return binding;
	}
	
	/**
	 * Set the binding.
	 * @param binding the binding.
	 */
	public void setBinding(CipherEngine4 binding)
	{
		this.binding = binding;
	}
	
	@Override
	public void visit(ExpressionVisitor context) throws Exception
	{
		context.visit(this);
	}	

	@Override
	protected void copyFrom(AbstractItem other)
	{
		NamedEntity entity = (NamedEntity)other;
		
		// Copies only the binding; the names are final and set by the constructor.
		binding = entity.binding;		
	}	
}
