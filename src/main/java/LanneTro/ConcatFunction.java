/*
 * Implements a CONCAT function. describe returns markup declaring two required string inputs, any
 * number of optional extra ones, and a single output. evaluate joins every given value with an
 * empty separator.
 */
package LanneTro;

public class ConcatFunction extends FunctionBase implements FunctionDescriptor {

	public ConcatFunction() {
	}

	@Override
	public String describe() {
		return "<rsb:info title='CONCAT(string_value1, string_value2 [, string_valueN])' desc='Returns the string that is the concatenation of two or more string values.'>" +
			"<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
		    "<input name='string_value1' desc='The first string to be concatenated.' req=true/>" +
			"<input name='string_value2' desc='The second string to be concatenated.' req=true/>" +
		    "<input name='*' desc='The optional additional strings to be concatenated.' />" +
			"<output desc='The concatenated string.' />" +
	    "</rsb:info>";
	}

	@Override
	public String evaluate(String[] values) throws FunctionException {
		return FunctionUtil.join("", values);
	}
}
