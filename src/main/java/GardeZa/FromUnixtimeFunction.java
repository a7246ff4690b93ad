package GardeZa;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FromUnixtimeFunction
   extends FunctionBase
{
   public FromUnixtimeFunction()
   {
      super("FROM_UNIXTIME",
            93,
            1,
            2);
   }

   @Override
   public Object evaluate(Object[] parm) throws Exception {

   // function FROM_UNIXTIME(unix_time, [boolean millis=true]) returns TIMESTAMP;
   // when the flag is true, unix_time is taken as seconds

      // check #parms and types
      checkArguments(parm);

      // extract input values
      long unix_time = Convert.toLong(parm[0], -1L);

      boolean millis = true;
      if (parm.length > 1) {
         millis = Convert.toBoolean(parm[1], true);
      }

      // convert to milliseconds for JVM
      if (millis) {
         // A seconds value is scaled to milliseconds here; values above about 9.2e15 seconds
         // overflow the long.
         unix_time *= 1000;
      }

      return toTimestamp(unix_time);
   }

   private DateValue2 toTimestamp(final long utime) throws Exception
   {
       try
      {
         GregorianCalendar gregorianCalendar =  new GregorianCalendar();
         // GMT is set so the instant does not shift with the JVM's local zone.
         gregorianCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
         gregorianCalendar.setTimeInMillis(utime);
         return new DateValue2(gregorianCalendar.getTime());
		}
      catch (Exception e)
      {
         throw ErrorMessages.format("Function", e.getMessage(), new Object[0]);
      }
   }

}
