/*
 * Evaluates DATETIME2FROMPARTS. It converts eight arguments to integers: year, month, day, hour,
 * minutes and seconds, then a fraction and its precision. It builds a DateValue2 from the first
 * six and adds the fraction to it as milliseconds. Each conversion failure is reported with its
 * own message naming the part. The fraction is first turned into a digit string that is padded or
 * cut to the precision, and then it is scaled.
 */
package GardeZa;

public class DateTime2FromPartsFunction2 extends FunctionBase
{

        public DateTime2FromPartsFunction2()
        {
                super("DATETIME2FROMPARTS", 93, 8, 8);
        }

        @Override
        public Object evaluate(Object[] args) throws Exception
        {
                // The arguments are checked before any of them is indexed.
                checkArgs(args);

                int year = 0;
                int month = 0;
                int Day = 0;
                int hour = 0;
                int minutes = 0;
                int seconds = 0;
                int fraction = 0;
                int precision = 0;

                // Each part is read with Convert.toInt and a default of 0. Any exception from that
                // call is replaced by a Function error naming the part, so the cause is not kept.
                try { year = Convert.toInt(args[0], 0); }
                catch (Exception e)
                {
                        throw ErrorMessages.create("Function", ErrorMessages.translate("Year is not a valid value."), new Object[0]);
                }

                try { month = Convert.toInt(args[1], 0); }
                catch (Exception e)
                {
                        throw ErrorMessages.create("Function", ErrorMessages.translate("Month is not a valid value."), new Object[0]);
                }

                try { Day = Convert.toInt(args[2], 0); }
                catch (Exception e)
                {
                        throw ErrorMessages.create("Function", ErrorMessages.translate("Day is not a valid value."), new Object[0]);
                }

                try { hour = Convert.toInt(args[3], 0); }
                catch (Exception e)
                {
                        throw ErrorMessages.create("Function", ErrorMessages.translate("Hour is not a valid value."), new Object[0]);
                }

                try { minutes = Convert.toInt(args[4], 0); }
                catch (Exception e)
                {
                        throw ErrorMessages.create("Function", ErrorMessages.translate("Minutes is not a valid value."), new Object[0]);
                }

                try { seconds = Convert.toInt(args[5], 0); }
                catch (Exception e)
                {
                        throw ErrorMessages.create("Function", ErrorMessages.translate("Seconds is not a valid value."), new Object[0]);
                }

                try { fraction = Convert.toInt(args[6], 0); }
                catch (Exception e)
                {
                        throw ErrorMessages.create("Function", ErrorMessages.translate("Fraction is not valid."), new Object[0]);
                }

                try { precision = Convert.toInt(args[7], 0); }
                catch (Exception e)
                {
                        throw ErrorMessages.create("Function", ErrorMessages.translate("Precision parameter is not valid."), new Object[0]);
                }

                // Fraction and precision are not passed to the constructor; they are applied
                // afterwards as added milliseconds.
                DateValue2 date = new DateValue2(year, month, Day, hour, minutes, seconds);

                // The fraction is handled as decimal digits. When the precision is above its digit
                // count, zeros are appended: fraction 5 with precision 3 gives "500". Otherwise
                // the string is cut to its first precision digits: fraction 12345 with precision 2
                // gives "12".
                String strF = fraction + "";
                if (precision > strF.length() )
                {
                        int cnt = precision - strF.length();
                        while (cnt > 0)
                        {
                                strF += "0";
                                cnt--;
                        }
                }
                else
                {
                        // A precision of 0 or less leaves no digits, so no fraction is added.
                        if (precision <= 0)
                        {
                                strF = "";
                        }
                        else
                        {
                                strF = strF.substring(0, precision);
                        }
                }

                // Holds the digits as a count of 10^-precision seconds. For example, "500" at
                // precision 3 becomes 500 * 1000 / 1000 = 500 ms.
                long ms = 0;

                try{ ms = Convert.toInt(strF, 0);} catch (Exception e)
                {
                        // an unparsable fraction leaves ms at 0
                }

                // The scaled digits are read as a fraction of a second at the given precision, so
                // precision 7 with fraction 1 adds 100 ms.
                date.addMillisLong((long) (ms * 1000 / Math.pow(10, precision)));

                // The result is the DateValue2 itself, with the fraction's milliseconds already
                // added.
                return date;
        }
}
