/*
 * Script function whose describe returns fixed XML metadata. Its evaluate needs exactly one
 * argument and passes it to a single static TrimStringFunction shared by all instances, with an
 * empty options array.
 */
package LanneTro;

public class LtrimFunction extends FunctionBase implements FunctionDescriptor {
   private static final TrimStringFunction trimmer = new TrimStringFunction();

   @Override
   public String describe() {
      String info = "<rsb:info title='LTRIM(character_expression)' desc='Returns the character expression with leading blanks removed.'><ns prefix=String         name=http://www.feedtools.example/formatters/string /><input name='character_expression' desc='The character expression.' req='true'/><output desc='The character expression with leading blanks removed.'/></rsb:info>";
      return info;
   }

   @Override
   public String evaluate(String[] args) throws FunctionException {
      // Any other argument count, including zero, raises an error tagged with this function's
      // name.
      if(args.length != 1) {
         throw ErrorFactory2.create(StringUtil.functionName(this), "You must set one parameter.", new Object[0]);
      } else {
         String result = trimmer.trim(args[0], new String[0]);
         return result;
      }
   }
}
