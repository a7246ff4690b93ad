/*
 * SQL-style INDEXOF that takes two or three arguments and delegates to one shared IndexOfFunction
 * formatter. The first argument becomes the value being formatted, and the rest are passed on as
 * that formatter's arguments, so the result is whatever that formatter returns.
 */
package GardeZa;

public class IndexOfFunction3 implements Function2 {
  private static final IndexOfFunction implementation = new IndexOfFunction();
  
  
  @Override
  public String getInfo() {
    StringBuilder info = new StringBuilder();
    
		info.append("<rsb:info title='INDEXOF(expressionToSearch, expressionToFind [,start_location ])' desc='Returns the starting position of the specified expression in the character string.'>");
		info.append("<ns prefix=SqlString         name=http://www.formatters.example/formatters/string />");
    info.append("<input name='expressionToSearch' desc='The character expression, typically a column, to search.' req=true/>");
    info.append("<input name='expressionToFind' desc='The character expression to find.' req=true/>");
    info.append("<input name='start_location' desc='The optional character position to start searching for expressionToFind in expressionToSearch.'/>");
    info.append("<output desc='The starting position if found. Otherwise, returns -1.' xs:type='int'/>");
		info.append("</rsb:info>");
    
    return info.toString();
  }
  
  
  @Override
  public String evaluate(String[] args) throws ApiException2 {
		// Argument counts outside the range 2 to 3 are rejected under the function's own name.
		if(args.length < 2) {
			throw ErrorFactory.create(StringUtil.getFunctionName(this), "You must set at least two parameters.", new Object[0]);
    } else if(args.length > 3) {
			throw ErrorFactory.create(StringUtil.getFunctionName(this), "You can set at most three parameters.", new Object[0]);
    } else if(args.length == 2) {
      // For example, INDEXOF('abc', 'b') becomes format("abc", {"b"}), and a start location
      // becomes the second formatter argument.
      return implementation.format(args[0], new String[] {args[1]});
    } else {
      return implementation.format(args[0], new String[] {args[1], args[2]});
    }
  }
}
