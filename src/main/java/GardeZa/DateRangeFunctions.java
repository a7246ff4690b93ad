package GardeZa;

import java.util.ArrayList;

/**
 * Shared, lazily built list of named date-range functions.
 */
class DateRangeFunctions
{
        //==================================================================
        // MEMBERS
        //==================================================================
        protected static ArrayList<DateExpression> functions;

        //==================================================================
        // FUNCTIONS
        //==================================================================
        protected static synchronized void registerFunctions(Command connection)
        {
           // The list is built with the given connection whenever it is absent.
           if (functions == null)
           {
              functions = new ArrayList<DateExpression>();
              functions.add(new YesterdayFunction(connection));
              functions.add(new TodayFunction(connection));
              functions.add(new TomorrowFunction(connection));
              functions.add(new LastWeekFunction(connection));
              functions.add(new ThisWeekRange(connection));

              functions.add(new NextWeekFunction(connection));
              functions.add(new LastMonthRange(connection));
              functions.add(new ThisMonthFunction(connection));
              functions.add(new NextMonthFunction(connection));
              functions.add(new LastQuarterFunction(connection));

              functions.add(new ThisQuarterFunction(connection));
              functions.add(new NextQuarterUnit(connection));
              functions.add(new LastYearPeriod(connection));
              functions.add(new ThisYearFunction(connection));
              functions.add(new NextYearDateFunction(connection));

              functions.add(new Last90DaysOption(connection));
              functions.add(new Next90DaysFunction(connection));
              functions.add(new LastNDaysPeriod(connection));
              functions.add(new NextNDaysFunction(connection));
                functions.add(new LastNWeeksFunction(connection));

              functions.add(new NextNWeeksFunction(connection));
              functions.add(new LastNMonthsRange(connection));
              functions.add(new NextNMonthsFunction(connection));
              functions.add(new LastNQuartersFunction(connection));
              functions.add(new NextQuartersPeriod(connection));

              functions.add(new LastNYearsFunction(connection));
              functions.add(new NextNYearsFunction(connection));
           }
        }

        /**
         * Matches by name regardless of case and returns an instance built for this lookup; null
         * when nothing matches.
         */
        protected static synchronized DateExpression findFunction(FunctionSymbol item, Command connection) throws  Exception
        {
           if ((item == null) || (item.getName() == null)) return null;

           functions = null;
           registerFunctions(connection);

           for (int i = 0; i < functions.size(); i++)
           {
              DateExpression function = functions.get(i);
              if (StringUtil.textEquals(item.getName(), function.getName()))
              {
                 CloneableList args = item.getArguments();
                 // Arguments are optional, but when given there must be exactly one, a positive
                 // literal of type 4, or an exception is thrown.
                 if (args.size() > 0)
                 {
                    TypedValue lit = ((AbstractItem) args.get(0)).getLiteral();
                    if ((args.size() == 1) && (lit.getType() == 4) && (lit.toInt(0) > 0))
                    {
                       // The parameter is stored in the instance built for this lookup only.
                       function.setState(lit.toInt(1));
                    }
                    else
                    {
                       throw new Exception(String.format(MessageBundle3.translate("Invalid parameter in literal '{0}'"), item.getName()));
                    }
                 }

                 return function;
              }
           }

           return null;
        }
}
