package GardeZa;

/**
 * A name that matches without regard to case and has a single form, used as both its names.
 */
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
        // The copy is bound to this object.
        copy.setBinding(this);
        return copy;
    }

    @Override
    public boolean matchesName(String name)
    {
        // A null or empty name never matches.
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
    public ResolvedLibrary resolveLibrary()
    {
        return null;
    }
}
