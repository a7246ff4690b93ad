/*
 * Supplies the LAST_N_MONTHS bounds as DATETIME bindings formatted with the source's writer
 * settings. createReader gives the month count months back and createWriter the current month,
 * each with day 1 and zero time fields.
 */
package LanneTro;

class LastNMonthsFunction extends AbstractSourceBase
{
   public LastNMonthsFunction(RedisConnection2 source)
   {
      super(source);
   }

   @Override
   public String getName()
   {
      return "LAST_N_MONTHS";
   }

   @Override
   public ResourceBinding createReader()
   {
      Context3 d1 = new Context3();
      // With count 3, a call in month M moves back to month M-3.
      d1.addMonths(-1 * count);
      Context3 d2 = new Context3(d1.getYear(), d1.getMonth(), 1, 0, 0, 0);

      return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().format(d2));
   }

   @Override
   public ResourceBinding createWriter()
   {
      Context3 d1 = new Context3();
      Context3 d2 = new Context3(d1.getYear(), d1.getMonth(), 1, 0, 0, 0);

      return new ResourceBinding(DataType2.DATETIME, ((RedisConnection2) source).getWriterSettings().format(d2));
   }
}
