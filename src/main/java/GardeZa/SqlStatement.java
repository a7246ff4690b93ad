/*
 * Statement node whose SQL text is the last token the parser fetched.
 */
package GardeZa;

/**
 * Direct SQL Statement Node
 */
class SqlStatement extends AbstractFieldNode
{


  public SqlStatement (StatefulParser tokenizer, SqlTranslator factory)
       throws Exception
  {
    super (factory);

    // Steps back one token, so parsing starts from the token the caller already read.
    tokenizer.fetchPrevious();

    // Parse the statement
    SourceUtil.parseStatement (this, tokenizer);

    sqlText = tokenizer.fetchLast().text;

    // A statement with no text is rejected as a syntax error.
    if (StringUtil.isNullOrEmpty (sqlText))
      throw MessageBundle2.formatError ("sqlSyntaxException", "Syntax error.", new Object[0]);
  }

  /**
   * Used only by clone, which copies every field through copyFrom.
   */
  private SqlStatement()
  {
    super(null);
  }

  @Override
  public void visit(ExpressionVisitor visitor) throws Exception {
  }

  @Override
  public Object clone() {
    SqlStatement field = new SqlStatement();
    field.copyFrom(this);
    return field;
  }

  @Override
  protected void copyFrom(AbstractFieldNode from)
  {
    super.copyFrom(from);
  }
}
