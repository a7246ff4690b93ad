package GardeZa;

/**
 * An ALTER TABLE statement: the table, whether IF EXISTS was given, and the change to make.
 */
public class ExpressionBlock extends AbstractFieldNode {
    private boolean ifExists;
    private AlterSpec alterSpec;

    public ExpressionBlock(boolean ifExists, AlterSpec alterSpec) {
        super(null);
        this.ifExists = ifExists;
        this.alterSpec = alterSpec;
    }

    public void setTable(TableRef table) { setFieldSpec(table); }

    public boolean isIfExists() {
        return ifExists;
    }

    public AlterSpec getAlterSpec() {
        return alterSpec;
    }

    @Override
    public void visit(ExpressionVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    @Override
    public Object clone() {
        ExpressionBlock copy = new ExpressionBlock(ifExists, alterSpec);
        copy.copyFrom(this);
        return copy;
    }
}
