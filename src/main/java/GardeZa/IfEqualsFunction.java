/*
 * Formatter that compares the attribute value with its first argument and returns either the
 * second argument or "true" when they are equal, and either the third argument or "false" when
 * they are not.
 */
package GardeZa;

public class IfEqualsFunction extends BaseFormatter implements Function2 {
  @Override
  public String getInfo() {
    StringBuilder info = new StringBuilder();
      
		info.append("<rsb:info title='[rss:attr | ");
    info.append(StringUtil.getFunctionName(this));
    info.append("(value[, ifequals][, ifnotequals])]' desc='Compares the attribute value with the first parameter value and returns true (or ifequals) if they are equal and false (or ifnotequals) if they are not.'>");
		info.append("<ns prefix=String         name=http://www.formatters.example/formatters/string />");
    info.append("<input name='value' desc='The string to compare with the attribute value.' required='true' />");
    info.append("<input name='ifequals' desc='The optional value returned if the attribute value equals the value represented by the first parameter.' default= 'true' />");
    info.append("<input name='ifnotequals' desc='The optional value returned if the attribute value does not equal the value represented by the first parameter.' default= 'false' />");
    info.append("<output desc='The string true/false or equals/notequals as described.'/>");
		info.append("</rsb:info>");
    
    return info.toString();
  }
  
  
  @Override
  public String format(String c, String[] args) throws ApiException2 {
    String ifequals = "true";
    String ifnotequals = "false";
    
		// At least the comparison value is required; arguments beyond the third are ignored.
		if(args.length < 1) {
			throw new ApiException2(StringUtil.getFunctionName(this), "You must set at least one parameter.");
    } else {
      if(args.length > 1) {
        ifequals = args[1];
      }
			if(args.length > 2) { 
        ifnotequals = args[2];
      }
    }
    
    // The comparison is exact and case-sensitive; for example, c "a" with args {"a"} gives "true",
    // and with args {"b", "yes", "no"} it gives "no".
    return c.equals(args[0]) ? ifequals : ifnotequals;
  }
}
