/*
 * Gathers the right-hand values of key comparisons in a delete statement's conditions and turns
 * each collected key into a Redis DEL command. processEntry fills the names list, listKeys hands
 * that same list back, and applyTypedValue emits one DEL per key.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

class NameCollectingVisitor
  extends RedisStatementHandler
{
  private DeleteStatement source;
  private List<String>                  names;
  private int                           visited = 0;

  //-->NameCollectingVisitor

  public NameCollectingVisitor( DeleteStatement statement,
                                RedisClient                         context,
                                ColumnSet2                 enrichedTable)
  {
    super( context, enrichedTable );
    source = statement;
    names               = new ArrayList<String>();
  }

  //-->processEntry

  @Override
  protected void processEntry( BinaryExpression2 expression)
    throws FunctionException
  {
    AbstractValue left = expression.getLeft();
    if ( left instanceof ColumnRef4 )
    {
      ColumnRef4 column = (ColumnRef4) left;
      if ( KeyUtil.isSupported( column.getName() ))
      {
        String value;
        try
        {
          // Any failure while turning the right side into text is rethrown as a FunctionException
          // carrying that failure's message.
          value = expression.getRight().getValue().asString( (String) null );
        }
        catch( Exception e )
        {
          throw new FunctionException( "",
                                       ExceptionUtil.messageOf(e));
        }
        // A right side whose text is null adds nothing.
        if ( value == null )
          return;
        if ( KeyUtil.isNamedKey(   column.getName() ))
          names.add( value );
      }
    }
  }

  //-->listKeys

  @Override
  protected List<String> listKeys(
                                 AbstractStatement named)
    throws FunctionException
  {
    // Returns the live list built by processEntry whatever statement is passed, so it holds only
    // the keys seen so far.
    return names;
  }

  //-->applyTypedValue

  @Override
  protected void applyTypedValue( int                 type,
                                String              redis,
                                RedisCommandGroup builder)
    throws FunctionException
  {
    builder.append(
               CommandType.DEL,
               new String[]{ redis });
  }

  //-->applyValue

  @Override
  protected void applyValue(
                          String              redis,
                          String              name,
                          RedisCommandGroup builder)
    throws FunctionException
  {
  }

} // class NameCollectingVisitor
