package LanneTro;

/**
 * A CACHE statement: the cache table and the statement whose rows fill it.
 */
public class CommandRequest extends AbstractStatement {
  private AbstractStatement source;

  public CommandRequest(ParentContext context) {
    super(context);
  }

  /** The statement whose rows go into the cache, or null for a statement on the table alone. */
  public AbstractStatement getSource() {
    return source;
  }

  public AbstractStatement getClause() { return getSource(); }

  public AbstractStatement getInnerStatement() { return getSource(); }

  public void setSource(AbstractStatement source) {
    this.source = source;
  }

  @Override
  public void accept(ElementVisitor visitor) throws Exception {
    visitor.visit(this);
    if (source != null) {
      source.accept(visitor);
    }
  }

  @Override
  public Object clone() {
    CommandRequest copy = new CommandRequest(null);
    copy.copyFrom(this);
    return copy;
  }

  @Override
  protected void copyFrom(AbstractStatement other) {
    super.copyFrom(other);
    AbstractStatement from = ((CommandRequest) other).source;
    source = from == null ? null : (AbstractStatement) from.clone();
  }
}
