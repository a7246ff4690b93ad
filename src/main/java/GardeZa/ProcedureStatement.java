package GardeZa;

/**
 * A statement passed on as it was written, returning rows; its parameters are those of the text.
 */
public class ProcedureStatement extends AbstractFieldNode {

    public ProcedureStatement(String commandText, SqlTranslator owner) {
        super(owner);
        this.sqlText = commandText;
    }

    public String getCommandText() {
        return sqlText;
    }

    @Override
    public void visit(ExpressionVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    @Override
    public Object clone() {
        ProcedureStatement copy = new ProcedureStatement(null, null);
        copy.copyFrom(this);
        return copy;
    }
}
