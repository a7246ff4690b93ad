/*
 * Implements a formatter that returns the numeric code of the first character of its first
 * argument as a decimal string, and describes itself through an info markup string.
 */
package GardeZa;

public class AsciiFunction implements Formatter2 {
	@Override
	public String getInfo() {
        return "<rsb:info title='ASCII(character_expression)' desc='Returns the ASCII code value of the left-most character of the character expression.'>"
                + "<ns prefix=SqlString "
                + "        name=http://www.vendor.example/formatters/string />"
                + "<input name='character_expression' desc='The character expression.' req='true' />"
                + "<output desc='The ASCII code value of the left-most character of the character expression.' xs:type='int'/>"
                + "</rsb:info>";
	}

	@Override
	public String evaluate(String[] args) throws ApiException2 {
		// Missing, null or empty input all yield "0". For "Abc", charAt(0) is 'A' and the result
		// is "65".
		if (args.length > 0 && args[0] != null && !args[0].isEmpty()) {
			char ch = args[0].charAt(0);
			return (int)ch + "";
		} 
		
		return "0";
	}
	
}
