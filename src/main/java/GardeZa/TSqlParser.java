/*
 * Supplies dialect hooks for SqlTranslator. Statements are recognized when they start with SET,
 * DECLARE or execute sp_executesql, @@-prefixed parameters become values, and quote characters
 * inside names get backslash escapes. The visitors return null when the input is not theirs,
 * leaving the parser where it was.
 */
package GardeZa;

public class TSqlParser
  extends SqlTranslator
{
  private static final String SP_EXECUTESQL = "sp_executesql";
  
  @Override
  public AbstractFieldNode visitStatement(StatefulParser parser)
    throws Exception
  {
    AbstractFieldNode statement = null;
    Token token = parser.peek();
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
      int i = parser.position();
      parser.next();
      if (!parser.next().equals("sp_executesql"))
      {
        parser.seek(i);
        return statement;
      }
      // The token after sp_executesql holds statement text, which is parsed on its own; its result
      // stands in for the execute call.
      statement = ParsedStatement.parseWith(parser.next().text, this).getBuffer();
    }
    return statement;
  }
  
  @Override
  public AbstractItem visitValue(StatefulParser parser)
    throws Exception
  {
    Token token = parser.peek();
    IgnoreCaseName name = null;
    // Only a Parameter token starting with @@ is consumed; anything else returns null without
    // advancing.
    if ((token.type == TokenType.Parameter) && (token.text.startsWith("@@")))
    {
      parser.next();
      name = new IgnoreCaseName(token.text);
    }
    return name;
  }
  
  @Override
  public String formatValue(AbstractItem value)
    throws Exception
  {
    if ((value instanceof IgnoreCaseName)) {
      return ((IgnoreCaseName)value).getPrimaryName();
    }
    return null;
  }
  
  @Override
  public String formatQualifiedName(String name, String openQuote, String closeQuote)
    throws Exception
  {
    if ((null == name) || (0 == name.length())) {
      return name;
    }
    if ((openQuote != null) && (0 == openQuote.length())) {
      return name;
    }
    if ((closeQuote != null) && (0 == closeQuote.length())) {
      return name;
    }
    // An empty quote string leaves the name unchanged, while a null quote on either side switches
    // both to square brackets.
    if ((null == openQuote) || (null == closeQuote))
    {
      openQuote = "[";
      closeQuote = "]";
    }
    char c1 = openQuote.charAt(0);
    char c2 = closeQuote.charAt(0);
    StringBuilder escaped = new StringBuilder();
    // Only the first character of each quote is checked, and the name is not wrapped. E.g. a]b
    // with bracket quotes becomes a\]b.
    for (int i = 0; i < name.length(); i++)
    {
      char c3 = name.charAt(i);
      if ((c3 == c1) || (c3 == c2)) {
        escaped.append('\\');
      }
      escaped.append(c3);
    }
    return escaped.toString();
  }
}
