/*
 * A named entity that stands in for a wrapper-node store. Its super type, subquery and operand all
 * return the store, and its type is the store's type. It never matches a name, is never
 * resolvable, is never empty, and resolves to an empty library value. It reports distinct names
 * only when an alternate name is present.
 */
package GardeZa;

public final class IdentityItem extends NamedEntity implements SourceVisitor
{
	private final WrapperNode store;
	
	public IdentityItem(WrapperNode store)
	{
		super(null, null);
		this.store = store;
	}
	
	public IdentityItem(String identity, WrapperNode store)
	{
		super(identity, identity);
		
		this.store = store;
	}

	@Override
	public AbstractItem getSuperType()
	{
		return this.store;
	}

	/**
	 * The item stands for its store, so it is never a constant.
	 */
	@Override
	public boolean isEmpty()
	{
		return false;
	}

	/**
	 * The item has the type of its store.
	 */
	@Override
	public TypedValue getType()
	{
		return this.store.getType();
	}

	public AbstractItem getSubquery() { return getSuperType(); }

	public AbstractItem getOperand() { return getSuperType(); }

	@Override
	public Object clone()
	{
		// The copy shares the same store object and is built from the alternate name. copyFrom
		// then brings over the rest of the entity state.
		IdentityItem copy = new IdentityItem(this.getAlternateName(), this.store);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	public boolean matchesName(String name) { return false; }

	@Override
	public boolean isResolvable() { return false; }

	@Override
	public TypedValue resolveLibrary() { return TypedValue.empty(); }

	@Override
	public boolean hasDistinctNames() { return this.getAlternateName() != null; }
}
