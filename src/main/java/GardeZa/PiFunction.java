/*
 * Zero-argument formatter returning pi as decimal text, with getDescription supplying its metadata
 * markup.
 */
package GardeZa;

public class PiFunction implements Formatter2 {
   @Override
   public String getDescription() {
      return "<rsb:info title='PI ( )' desc='Returns the constant value of pi.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><output desc='The constant value of pi.' xs:type='double'/></rsb:info>";
   }

   @Override
   public String evaluate(String[] args) throws ApiException2 {
      // Any argument at all raises an error instead of being ignored.
      if(args.length != 0) {
         throw ErrorFactory.create("LOG", "No parameters are accepted.", new Object[0]);
      } else {
         // This is the text Double.toString gives for Math.PI.
         return "3.141592653589793";
      }
   }
}
