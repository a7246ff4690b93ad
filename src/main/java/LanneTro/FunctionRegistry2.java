/*
 * Holds the table of named functions, each built around a data connection, and finds one by the
 * name given in a function call. findFunction rebuilds the table through initFunctions. For a
 * matched function called with an argument, it reads a count from that argument before returning
 * the function.
 */
package LanneTro;

import java.util.ArrayList;

class FunctionRegistry2
{
  /**
   * Shared by all callers. Both methods are static synchronized, so all access is serialized on
   * the class.
   */
  protected static ArrayList<AbstractSourceBase> functions = null;


  /**
   * Builds the list with the given connection whenever it is absent.
   */
  protected static synchronized void initFunctions(RedisConnection2 connection)
  {
    // If the list already exists it is kept, together with the connection its entries were built
    // with.
    if (functions == null)
    {
      functions = new ArrayList<AbstractSourceBase>();

      functions.add(new YesterdayFunction(connection));
      functions.add(new TodayPeriod(connection));
      functions.add(new TomorrowDateRange(connection));

      functions.add(new LastMonthFunction(connection));
      functions.add(new ThisWeekRange(connection));
      functions.add(new NextWeekRange(connection));

      functions.add(new SubstringFunction2(connection));

      functions.add(new ThisMonth(connection));
      
      functions.add(new IndexOfFunction(connection));

      functions.add(new QuarterStartAdjuster(connection));
      functions.add(new ThisQuarterRange(connection));
      functions.add(new NextQuarterFunction(connection));

      functions.add(new LastYearFunction(connection));
      functions.add(new ThisYearPeriod(connection));

      functions.add(new PowerFunction2(connection));

      functions.add(new Last90DaysRange(connection));
      functions.add(new Next90DaysRange(connection));

      functions.add(new ParseIntFunction(connection));

      functions.add(new NextNDaysFunction(connection));
      
      functions.add(new EncodeFunction(connection));

      functions.add(new NextNWeeksFunction(connection));
      functions.add(new LastNMonthsFunction(connection));
      functions.add(new NextNMonths(connection));
      functions.add(new LastNQuartersField(connection));
      functions.add(new NextQuartersDate(connection));
      functions.add(new JoinFunction(connection));
      functions.add(new NextYearsFunction(connection));
    }
  }


  /**
   * Returns null when the name is missing or matches nothing. Returns an instance built for this
   * lookup, so setCount changes it for this caller only.
   */
  protected static synchronized AbstractSourceBase findFunction(FunctionCall2 columnDef, RedisConnection2 connection)
  throws Exception
  {
    if (columnDef == null || columnDef.getName() == null)
    {
      return null;
    }

    // Clearing the list first makes initFunctions build fresh entries with this connection on
    // every lookup.
    functions = null;
    initFunctions(connection);

    for (int i = 0; i < functions.size(); i++)
    {
      AbstractSourceBase sampleFunction = functions.get(i);
      // Entries are tried in the order they were added, and the first name match is returned.
      if (FunctionUtil.matchesName(columnDef.getName(), sampleFunction.getName()))
      {
        ExpressionList arguments = columnDef.getArguments();
        // With no arguments, the function is returned with whatever count its constructor gave it.
        if (arguments.size() > 0)
        {
          ColumnValue parameterType = ((Expression)arguments.get(0)).getType();
         
          // Only a single argument with SQL type code 4 and a positive getInt(0) is accepted. Any
          // other argument list, such as two arguments, raises the localized invalid-parameter
          // error naming the function.
          if (arguments.size() == 1 && parameterType.getSqlType() == 4 && parameterType.getInt(0) > 0)
          {
           
            sampleFunction.setCount(parameterType.getInt(1));
          }
          else
          {
           
            throw (new Exception(String.format(ErrorFactory.localize("Invalid parameter in literal '{0}'"),
              columnDef.getName())));
          }
        }
       
        return sampleFunction;
      }
    }
   
    return null;
  }
}
