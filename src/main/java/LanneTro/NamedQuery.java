/*
 * Statement that carries only a name. It is built from a name or read from a KeyedHasher, and
 * accepting a visitor does nothing.
 */
package LanneTro;

public class NamedQuery extends AbstractStatement
{

    public NamedQuery(String name, ParentContext parent)
    {
        super(parent);
        this.name = name;
    }

    public NamedQuery(KeyedHasher reader, ParentContext parent)
        throws Exception
    {
        super(parent);
        // The first token is skipped, the second one's text becomes the name, and the binder reads
        // the rest.
        reader.next();
        name = reader.next().text;
        MetadataBinder.bind(this, reader);
    }

    private NamedQuery(ParentContext parent)
    {
        super(parent);
    }

    @Override
    public void accept(ElementVisitor visitor)
        throws Exception
    {
    }

    public String getName()
    {
        return name;
    }

    @Override
    public Object clone()
    {
        // The private constructor leaves the parent null, and copyFrom then copies the base fields
        // and the name.
        NamedQuery cmd = new NamedQuery(null);
        cmd.copyFrom(this);
        return cmd;
    }

    @Override
    protected void copyFrom(AbstractStatement query)
    {
        super.copyFrom(query);
        name = ((NamedQuery)query).name;
    }

    private String name;
}
