/*
 * LTRIM formatter that checks it has exactly one parameter and passes it to a shared TrimFunction.
 */
package GardeZa;

public class LtrimFunction implements Formatter2 {
	private static final TrimFunction helper = new TrimFunction();

	@Override
	public String getDocumentation() {
		return "<rsb:info title='LTRIM(character_expression)' desc='Returns the character expression with leading blanks removed.'>" +
		"<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			 "<input name='character_expression' desc='The character expression.' req='true'/>" +
		     "<output desc='The character expression with leading blanks removed.'/>" +
		     "</rsb:info>";
	}

	@Override
	public String evaluate(String[] parameters) throws ApiException2 {
		// Zero, two or more parameters all raise the same error.
		if (parameters.length != 1) {
			throw ErrorFactory.createError(StringUtil.getSourceName(this), "You must set one parameter.", new Object[0]);
		}

		// The trimming itself is TrimFunction.format's, called with an empty option list.
		return helper.format(parameters[0], new String[0]);
	}
}
