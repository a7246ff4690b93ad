package GardeZa;

import java.security.SecureRandom;

/**
 * The randomtext formatter: returns a string of random letters and digits of the length given by
 * the first parameter, or of the length of the attribute value when no length is given.
 */
public class RandomTextFormatter extends BaseFormatter implements Formatter2
{
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | randomtext([integer_length])]' desc='Returns a string of random letters and digits.'>" +
			"<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			"<input name='length' desc='The length of the output string; the length of the attribute value when not given.'/>" +
			"<output desc='The random string.'/>" +
			"</rsb:info>";
	}

	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		int length = value.length();
		if (args.length > 0)
			length = StringUtil.parseIntOrDefault(args[0], length);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		return sb.toString();
	}
}
