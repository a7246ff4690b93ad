package GardeZa;

import java.io.File;
import java.util.Date;

/**
 * <p>
 * File Modified Formatter.
 * </p>
 * <p>
 * Returns a Date Time value indicating the last modification of the file
 * represented by the source value.
 * </p>
 */
public class FileModifiedFunction extends BaseFormatter implements Formatter2 {
	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | " + StringUtil2.nameOf(this)
				+ "()]' desc='Returns the last modification time of the file represented by the attribute value.'>"
				+ "<ns prefix='Path'           name='http://formatters.example/formatters/path' />"
				+ "<output desc='The last modification time of a file.'/>"
				+ "</rsb:info>";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String format(String value, String[] config)
			throws ApiException2 {
		// Null or empty input yields an empty string rather than a date.
		if (StringUtil2.isNullOrEmpty(value))
			return "";

		File file = new File(value);

		// File.lastModified returns 0 for a missing file, so a nonexistent path formats as the
		// epoch instead of failing.
		return new DateValue2(new Date(file.lastModified()))
				.format("s");
	}
}
