package LanneTro;

/**
 * The T-SQL dialect of the TDS daemon: adds the T-SQL statements SET, DECLARE and
 * "execute sp_executesql" to the built-in parser.
 */
public class EdPrivateKeyData
  extends ParentContext
{
  private static final String SP_EXECUTESQL = "sp_executesql";

  @Override
  public AbstractStatement createCommand(KeyedHasher parser)
    throws Exception
  {
    AbstractStatement statement = null;
    SqlToken token = parser.getFirstResult();
    if (token.equals("SET"))
    {
      statement = new SetStatement(parser, this);
    }
    else if (token.equals("DECLARE"))
    {
      statement = new DeclareStatement(parser, this);
    }
    else if (token.equals("execute"))
    {
      // Only "execute sp_executesql <text>" is handled; otherwise the parser is rewound
      int i = parser.getSize();
      parser.getSecondResult();
      if (!parser.getSecondResult().equals(SP_EXECUTESQL))
      {
        parser.setSize(i);
        return statement;
      }
      // The token after sp_executesql is parsed as a statement of its own.
      statement = SqlStatement.parseWith(parser.getSecondResult().text, this).getParsed();
    }
    return statement;
  }
}
