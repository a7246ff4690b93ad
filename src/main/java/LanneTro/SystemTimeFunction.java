/*
 * Scripting function whose describe builds an rsb:info markup block from the lower-cased result of
 * StringUtil.nameOf. Its evaluate ignores the name and arguments and returns Context3.now()
 * formatted with "file".
 */
package LanneTro;

public class SystemTimeFunction extends BaseFunction2 implements FunctionDescriptor {
   @Override
   public String describe() {
      return (new StringBuilder()).
         append("<rsb:info title='[rss:attr | ").
         append(StringUtil.nameOf(this).toLowerCase()).
         append("()]' desc='Returns the date and time for the current system file time.'>").
         append("<ns prefix='Date'           name=http://www.scripting.example/formatters/date />").
         append("<output desc='Current system file time expressed as a date and time.'/>").
         append("</rsb:info>").
         toString();
   }

   @Override
   public String evaluate(String name, String[] args) throws FunctionException {
      return Context3.now().format("file");
   }
}
