package LanneTro;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SqlFilterUtils
{
  //-->nextToken

  public static SqlToken nextToken( Request parser )
    throws Exception
  {
    // Loops while isValid is false; comments are skipped unless they start with "!" or the output
    // is quoted.
    while( !parser.isValid() )
    {
      SqlToken token = parser.getSecondResult();
      if ( isBangComment( token ))
        return token;
      if ( ( token.type != TokenType.Comment ) &&
           !parser.getOutput().quoted )
        return token;
    }
    return SqlToken.EMPTY;
  }

  //-->skipToEnd

  public static void skipToEnd( Request parser )
    throws Exception
  {
    if ( parser.getOutput() != SqlToken.EMPTY )
      while( !parser.isValid() )
        nextToken( parser );
  }

  //-->nextTokenText

  public static String nextTokenText( Request parser )
    throws Exception
  {
    SqlToken token = nextToken( parser );
    // nextToken returns EMPTY rather than null, so the null branch only covers other callers'
    // tokens.
    return token == null ? "" : token.text;
  }

  //-->skipComments

  public static void skipComments( Request parser )
    throws Exception
  {
    for(;;)
    {
      if ( parser.isValid() ||
           ( parser.getFirstResult().type != TokenType.Comment ))
        break;
      parser.getSecondResult();
    }
  }

  //-->nextValue

  public static String nextValue( Request parser,
                                  boolean               quoted)
    throws Exception
  {
    while( !parser.isValid() )
    {
      SqlToken token = parser.getSecondResult();
      if ( token.type != TokenType.Comment )
        return token.text;
    }
    return null;
  }

  //-->likeMatch

  public static boolean likeMatch( String expr,
                                   String name )
  {
    int    mark = '\\';
    String escape = "-$^[]()?";
    StringBuilder  regex  = new StringBuilder();
    regex.append( '^' );
    boolean quote = false;
    for( int i = 0; i < expr.length(); i++ )
    {
      char c = expr.charAt(i);
      boolean lastQuote = quote;
      quote             = !quote && ( c == mark );
      if ( !quote )
      {
        if (    !lastQuote && ( c == '%' ))
          regex.append(   ".*" );
        else
        if (    !lastQuote && ( c == '_' ))
          regex.append(   '.' );
        else
        {
          // Only these regex metacharacters are escaped; others such as "." "*" "+" "|" "{" pass
          // through and keep their regex meaning.
          if ( escape.indexOf( c ) > -1 )
            regex.append( '\\' );
          regex.append( c );
        }
      }
    }
    regex.append( '$' );
    try
    {
      Pattern pattern = Pattern.compile( regex.toString(),
                                         Pattern.CASE_INSENSITIVE );
      Matcher matcher                 = pattern.matcher( name );
      return matcher.matches();
    }
    catch( Exception e ) { }
    // An invalid regex counts as no match.
    return false;
  }

  //-->filterColumns

  public static void filterColumns( MetadataRow[]   properties,
                                    String                    column,
                                    Expression                                condition,
                                    Vector                                    v )
    throws FunctionException
  {
    String leftValue     = null;
    MetadataRow property = null;
    // A null array adds nothing; a null condition adds every entry.
    if ( properties == null )
      return;
    try
    {
      if ( condition instanceof BinaryExpression2 )
        leftValue = ((BinaryExpression2)
                 condition).getLeft().getValue().asString(
                 (String) null );
      for( int i = 0; i < properties.length; i++ )
      {
        if ( condition == null )
          v.add( properties[ i ]);
        else
        {
          property = properties[ i ];
          // A binary condition whose left side has no value is matched by name against the given
          // column.
          if ( ( condition instanceof BinaryExpression2 ) &&
               ( leftValue == null ))
          {
            String value = property.getStringProperty( column );
            if ( matchesName( condition, value ))
              v.add( property );
          }
          else
          if ( matchesColumn( condition, property, column ))
            v.add( property );
        }
      }
    }
    catch( Exception e )
    {
      throw new FunctionException( "Connection",
                                         FunctionUtil.messageOf(
                                           e));
    }
  }

  //-->filterNames

  public static void filterNames( String[] names,
                                  Expression        condition,
                                  Vector            v )
    throws FunctionException
  {
    if ( names == null )
      return;
    for( int i = 0; i < names.length; i++ )
    {
      String     s = names[ i ];
      if ( matchesName( condition, s ))
        v.add( s );
    }
  }

  //-->matchesFilter

  public static boolean matchesFilter(
                           AbstractValue condition,
                           String          name,
                           AbstractStatement      context )
  {
    if ( condition instanceof BinaryExpression2 )
    {
      BinaryExpression2 expression = (BinaryExpression2) condition;
      String expr =
        extractValue( expression, context );
      if ( expression.getOperator() == ComparisonOperator.EQUAL )
        return name.equalsIgnoreCase( expr );
      else
      if ( expression.getOperator() == ComparisonOperator.LIKE )
        return likeMatch( expr, name );
      return false;
    }
    else
    if ( condition instanceof LogicalExpression2 )
    {
      LogicalExpression2 logical = (LogicalExpression2) condition;
      if ( logical.getOperator() == LogicalOp.And )
        return matchesFilter(
                 logical.getLeft(),
                 name,
                 context ) &&
               matchesFilter(
                 logical.getRight(),
                 name,
                 context );
      else
      if ( logical.getOperator() == LogicalOp.Or )
        return matchesFilter(
                 logical.getLeft(),
                 name,
                 context ) ||
               matchesFilter(
                 logical.getRight(),
                 name,
                 context );
      return false;
    }
    return true;
  }

  //-->matchesName

  public static boolean matchesName( Expression condition,
                                           String          name )
  {
    return matchesFilter( condition, name, null );
  }

  //-->matchesColumn

  public static boolean matchesColumn( Expression                condition,
                                       MetadataRow          property,
                                       String                    column )
  {
    return matchesRow( condition, property, column, null );
  }

  //-->matchesRow

  public static boolean matchesRow(
                           AbstractValue condition,
                           MetadataRow        property,
                           String                name,
                           AbstractStatement      context )
  {
    if ( condition instanceof BinaryExpression2 )
    {
      BinaryExpression2 expression = (BinaryExpression2) condition;
      String s1 = "";
      try
      {
        if ( expression.getLeft() instanceof ColumnRef4 )
          s1 = property.getStringProperty(
                          expression.getLeftColumnName());
        else
        if ( expression.getRight() instanceof ColumnRef4 )
          s1 = property.getStringProperty(
                          expression.getRightColumnName());
        // If the column named in the expression gives a blank value, the fallback column name is
        // read instead.
        if ( FunctionUtil.isBlank( s1 ))
          s1 = property.getStringProperty( name );
        if ( s1 == null )
          return false;
      }
      catch( Exception e ) { return false; }
      String expr =
        extractValue( expression, context );
      if ( expression.getOperator() == ComparisonOperator.EQUAL )
        return s1.equalsIgnoreCase( expr );
      else
      if ( expression.getOperator() == ComparisonOperator.NOT_EQUAL )
        return !s1.equalsIgnoreCase( expr );
      else
      if ( expression.getOperator() == ComparisonOperator.LIKE )
        return likeMatch( expr, s1 );
      return false;
    }
    else
    if ( condition instanceof LogicalExpression2 )
    {
      LogicalExpression2 logical = (LogicalExpression2)
                                       condition;
      if ( logical.getOperator() == LogicalOp.And )
        return matchesRow(
                 logical.getLeft(),
                 property,
                 name,
                 context ) &&
               matchesRow(
                 logical.getRight(),
                 property,
                 name,
                 context );
      else
      if ( logical.getOperator() == LogicalOp.Or )
        return matchesRow(
                 logical.getLeft(),
                 property,
                 name,
                 context ) ||
               matchesRow(
                 logical.getRight(),
                 property,
                 name,
                 context );
      return false;
    }
    return true;
  }

  //-->findExpressionValue

  public static String findExpressionValue(
                         AbstractValue condition,
                         String          name,
                         AbstractStatement      context )
  {
    if ( condition == null ||
         ( name == null ))
      return null;
    if ( condition instanceof BinaryExpression2 )
    {
      BinaryExpression2 expression = (BinaryExpression2) condition;
      // Assumes the left side is a ColumnRef3; another type throws ClassCastException.
      if ( name.equalsIgnoreCase( ((ColumnRef3)
           expression.getLeft()).getName()))
        return extractValue( expression, context );
    }
    else
    if ( condition instanceof LogicalExpression2 )
    {
      LogicalExpression2 logical = (LogicalExpression2) condition;
      String  result;
      // Depth-first, left before right; the first hit wins, whatever the logical operator.
      result = findExpressionValue(
                 logical.getLeft(),
                 name,
                 context );
      if ( result != null )
        return result;
      result = findExpressionValue(
                 logical.getRight(),
                 name,
                 context );
      if ( result != null )
        return result;
    }
    return null;
  }

  //-->extractValue

  public static String extractValue(
                         BinaryExpression2 expression,
                         Object          context )
  {
    // Any failure or missing right side yields "", never null.
    String value = "";
    try
    {
      if ( ( expression != null ) &&
           ( expression.getRight() != null ))
        value = expression.getRight().getValue().asString( "" );
    }
    catch( Exception e ) { }
    return value;
  }

  //-->splitQualifiedName

  public static String[] splitQualifiedName(
                           String name )
  {
    String suffix   = null;
    int idx = name.lastIndexOf( "." );
    if ( idx > -1 )
    {
      suffix = name.substring( idx + 1, name.length() );
      name  = name.substring( 0, idx );
    }
    else
      return new String[] { name };
    return new String[] { name, suffix };
  }

  //-->splitSchemaName

  public static String[] splitSchemaName( String name,
                                          String[]    catalogs,
                                          String          catalogFilter )
  {
    // Null or empty name leaves both entries null.
    String[] result = new String[ 2 ];
    String catalog = null;
    if ( ( name != null ) && ( name.length() > 0 ))
    {
      String[] names = name.split( "\\." );
      // "c.s.t" gives catalog "c" and name "s.t"; a two-part name counts as catalog.name only when
      // the first part is a known catalog or INFORMATION_SCHEMA, otherwise catalogFilter is used
      // and the whole name kept.
      if ( names.length == 3 )
      {
        catalog = names[ 0 ];
        name    = names[ 1 ] + "." + names[ 2 ];
      }
      else
      if ( names.length == 2 )
      {
        if ( containsIgnoreCase(
               catalogs,
               names[ 0 ]) ||
             "INFORMATION_SCHEMA".equalsIgnoreCase(
               names[ 0 ]))
        {
          catalog = names[ 0 ];
          name    = names[ 1 ];
        }
        else
        {
          catalog = catalogFilter;
          name    = names[ 0 ] + "." + names[ 1 ];
        }
      }
      else
        catalog = null;
      result[ 0 ] = catalog;
      result[ 1 ] = name;
    }
    return result;
  }

  //-->containsIgnoreCase

  private static boolean containsIgnoreCase( String[] names,
                                             String       value )
  {
    for( int i = 0; names != null && i < names.length; i++ )
    {
      String entry = names[ i ];
      if ( entry != null &&
           entry.equalsIgnoreCase( value ))
        return true;
    }
    return false;
  }

  //-->isBangComment

  public static boolean isBangComment( SqlToken token )
  {
    return ( token.type == TokenType.Comment ) &&
             token.text.startsWith( "!" );
  }

} // class SqlFilterUtils
