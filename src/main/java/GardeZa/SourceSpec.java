/*
 * Bundles a source item with its sort type and two signing flags. The result is an immutable value
 * whose fields are all fixed at construction.
 */
package GardeZa;

/**
 * Holds a source node together with its type and signing flags.
 */
public class SourceSpec implements Copyable
{
    private final AbstractItem source;
    private final SortOrder type;
    private final boolean signed;
    private final boolean detached;

    /**
     * Creates a new instance of this class.
     */
    public SourceSpec(AbstractItem nodeSource, SortOrder srcType, 
                      boolean sourceSigned, boolean detachedSignature)
    {
        this.source = nodeSource;
        this.type = srcType;
        this.signed = sourceSigned;
        this.detached = detachedSignature;
    }

    /**
     * The name depends on the source's kind: its primary name for a NamedEntity, and its value
     * formatted with an empty pattern for a CellReference. Anything else, including a null source,
     * gives null.
     */
    public String getName()
    {
        if (source instanceof NamedEntity)
            return ((NamedEntity)source).getPrimaryName();

        if (source instanceof CellReference)
            return ((CellReference)source).getValue().format("");
        
        return null;
    }

    public SortOrder getType()
    { return type; }

    public AbstractItem getSource()
    { return source; }

    public boolean isSigned()
    { return signed; }

    public boolean isDetached()
    { return detached; }

    /**
     * The copy shares the same source and type references; only the wrapper is new.
     */
    @Override
    public Object clone()
    { return new SourceSpec(source, type, signed, detached); }
}
