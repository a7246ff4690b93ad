package LanneTro;

public class CommitStatement extends AbstractStatement {

  public CommitStatement(ParentContext parent) {
    super(parent);
  }

  /**
   * Executes the statement.
   *
   * @param service A data source to base the result on.
   */
  @Override
  public void accept(ElementVisitor service) throws Exception {
      //does nothing.
  }

  /**
   * Parse a simple statement.
   *
   * @param p the parser
   * @param parent the parent context
   */
  public CommitStatement(KeyedHasher p, ParentContext parent) throws Exception {
    super(parent);

    p.update("COMMIT");
    // Anything left after COMMIT is a syntax error.
    SqlToken  rem = p.getSecondResult();

    //should be no more tokens at this point!
    if (!rem.isEmpty())
      throw Messages3.createException("QueryException", "Unexpected token encountered: [{0}].", new Object[] {rem.text});
  }

  @Override
  public Object clone() {
    // The clone is built with a null parent; copyFrom then fills in the rest of the state.
    CommitStatement c = new CommitStatement(null);
    c.copyFrom(this);
    return c;
  }

  /**
   * Copy From.
   *
   * @param stmt Another object from which to copy values.
   */
  @Override
  protected void copyFrom(AbstractStatement stmt) {
    super.copyFrom(stmt);
  }
}
