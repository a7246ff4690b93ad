package LanneTro;

/**
 * A GETDELETED statement: asks a table for the rows deleted since, as its WHERE clause says.
 */
public class GetDeletedStatement extends AbstractStatement {
  private Expression where;

  public GetDeletedStatement(ParentContext context) {
    super(context);
  }

  @Override
  public Expression getWhere() {
    return where;
  }

  @Override
  public void setWhere(Expression where) {
    this.where = where;
  }

  @Override
  public void accept(ElementVisitor visitor) throws Exception {
    visitor.visit(this);
    if (where != null) {
      visitor.visit(where);
    }
  }

  @Override
  public Object clone() {
    GetDeletedStatement copy = new GetDeletedStatement(null);
    copy.copyFrom(this);
    return copy;
  }

  @Override
  protected void copyFrom(AbstractStatement other) {
    super.copyFrom(other);
    Expression from = ((GetDeletedStatement) other).where;
    where = from == null ? null : (Expression) from.clone();
  }
}
