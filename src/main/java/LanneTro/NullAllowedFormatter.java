/*
 * Formatter function that returns its input unchanged: null when the attribute is missing,
 * otherwise the attribute's value. Extra arguments are ignored.
 */
package LanneTro;

public class NullAllowedFormatter extends BaseFunction2 implements FunctionDescriptor {

	@Override
	public String describe() {
		// Fixed metadata markup that names the function and documents its null behaviour.
		return "<rsb:info title='[rss:attr | allownull()]' desc='Returns NULL if the attribute does not exist or the value if it does.'>"
				+ "<ns prefix=String         name=http://www.formatter-vendor.example/formatters/string /><output desc='Returns NULL if the attribute does not exist or the value if it does.'/>"
				+ "</rsb:info>";
	}

	@Override
	public String evaluate4(String value, String[] args) throws FunctionException {
		if(value == null)
			return null;
		
		return value;

	}

}
