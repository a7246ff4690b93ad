/*
 * Hashes the UTF-8 bytes of the value with MD5 and returns the digest as Base64, or as hex passed
 * through FunctionUtil.formatOutput when the first parameter parses as false. Any failure is
 * rethrown as a FunctionException carrying this formatter's name and the cause's message.
 */
package LanneTro;

import java.security.MessageDigest;

public class Md5Function extends FormatterBase implements Function4  {

	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | md5hash([converttobase64])]' desc='Computes the MD5 hash of the attribute value.'>" +
             	"<input name='encodetobase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' values='true, false' def='true' />" +
             	"<ns prefix=Miscellaneous    name=http://www.rssbus.com/formatters/misc /><output desc='The base 64 encoded MD5 hash.'/></rsb:info>";
	}
	
	@Override
	public String format(String value, String[] params) throws FunctionException
	{
		try
		{
			MessageDigest d = MessageDigest.getInstance("MD5");
			byte[] digest = d.digest(value.getBytes("utf-8"));
			
			boolean encodeToBase64 = true;
			// Without parameters the digest is always Base64 encoded.
			if (params.length > 0)
				encodeToBase64 =FunctionUtil.parseBoolean(params[0], true);
			
			if (encodeToBase64)
				return FunctionUtil.encodeBase64(digest);

			return FunctionUtil.formatOutput(FunctionUtil.encodeHex(digest, true));
		}
		catch (Exception ee) { throw new FunctionException(FunctionUtil.nameOf(this), ee.getMessage()); }
	}
}
