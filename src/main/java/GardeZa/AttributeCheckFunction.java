/*
 * Reads the attribute value as a boolean and returns the first parameter (default "true") when it
 * is true, otherwise the second (default "false"). getInfo supplies the info markup that describes
 * this usage.
 */
package GardeZa;

public class AttributeCheckFunction extends SingleValueFormatter implements Formatter2 {

		@Override
		public String getInfo() {
			return "<rsb:info title='[rss:attr | "
					+ StringUtil.nameOf(this)
					+ "([iftrue][, iffalse])]' desc='Checks the attribute value and returns true (or iftrue) if true and false (or iffalse) if false.'>"
					+ "<ns prefix=String         name=http://formatters.example/formatters/string />"
					+ "<input name='iftrue' desc='The optional value returned if the attribute value is true.' default= 'true' />"
					+ "<input name='iffalse' desc='The optional value returned if the attribute value is false.' default= 'false' />"
					+ "<output desc='The string true/false or iftrue/iffalse as described.'/>"
					+ "</rsb:info>";
		}

		@Override
		public String format(String value, String[] parameters) throws ApiException2 {
			String trueStr = "true";
			String falseStr = "false";
			// Missing parameters keep their defaults, and any parameters past the second are
			// ignored.
			if (parameters.length > 0)
				trueStr = parameters[0];
			if (parameters.length > 1)
				falseStr = parameters[1];
			try {
				return StringUtil.toBoolean(value, false) ? trueStr : falseStr;
			}
			catch (Throwable cause) {
				return falseStr;
			}
		}

}
