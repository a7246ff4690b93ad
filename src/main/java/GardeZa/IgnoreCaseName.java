/*
 * A name entry that matches lookups by case-insensitive comparison with its primary name. The same
 * string is passed to the base as both of its names. It reports no distinct names, is never empty,
 * resolves no library and has the empty type.
 */
package GardeZa;

public class IgnoreCaseName extends NamedEntity implements SourceVisitor
{
    private final String name;
    public IgnoreCaseName(String name)
    {
        super(name, name);
        this.name = name;
    }

    @Override
    public Object clone()
    {
        IgnoreCaseName copy = new IgnoreCaseName(this.name);
        // The copy takes this object's binding.
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public boolean matchesName(String name)
    {
        // A null or empty query never matches, even when the stored name is empty.
        if (!StringUtil.isNullOrEmpty(name))
        {
            return name.equalsIgnoreCase(this.getPrimaryName());
        }
        return false;
    }


    @Override
    public boolean hasDistinctNames()
    {
        return false;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public TypedValue resolveLibrary()
    {
        return null;
    }

    @Override
    public TypedValue getType()
    {
        // A bare name carries no value, so it has the default type.
        return TypedValue.empty();
    }
}
