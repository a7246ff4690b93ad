package GardeZa;

/**
 * The binding of a column reference to its metadata: the column it reads, the name it is read
 * under, and the formula, constant, value or transform that gives its value instead.
 */
public class CipherEngine4
{
    private Column column;
    public String name = "";
    public EncodedTransform formula;
    public boolean isFormula;
    public TypedValue constant;
    public boolean isConstant;
    public TypedValue value;
    public boolean hasValue;
    public EncodedTransform transform;
    public boolean hasTransform;

    public CipherEngine4(Column column)
    {
        this.column = column;
    }

    public Column getColumn()
    {
        return column;
    }

    public Column getDefinition() { return getColumn(); }

    public void setColumn(Column column)
    {
        this.column = column;
    }
}
