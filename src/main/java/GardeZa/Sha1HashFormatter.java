/*
 * A formatter that hashes a string value with SHA-1 over its UTF-8 bytes and returns the digest as
 * base64 or hex. getDescription returns the markup that describes its single optional parameter.
 */
package GardeZa;

import java.security.MessageDigest;

public class Sha1HashFormatter extends BaseFormatter implements Formatter2
{

    // Methods
    @Override
    public String getDescription()
    {
        return "<rsb:info title='[rss:attr | sha1hash([converttobase64])]' desc='Computes the SHA-1 hash of the attribute value.'>"
                + "<input name='encodetobase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' values='true, false' def='true' />"
                + "<ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc />"
                + "<output desc='The base 64 encoded SHA1 hash.'/>"
                + "</rsb:info>";
    }

    @Override
    public String format(String value, String[] parameters) throws ApiException2
    {
        try
        {
            // A new MessageDigest is created on each call, so no digest state carries over between
            // calls.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // A null value or a null parameters array throws inside the try block. The catch below
            // reports it as an ApiException2.
            byte[] dataBytes = value.getBytes("utf-8");
            byte[] digest = md.digest(dataBytes);
            // With no parameter or a true one, the result is base64. Only an explicit false gives
            // hex.
            if (parameters.length == 0 || StringUtil.toBooleanOrDefault(parameters[0], true))
                return StringUtil.toBase64(digest);

            return StringUtil.toHexString(digest);
        }
        catch (Exception e)
        {
            // Every failure, including an unavailable SHA-1 algorithm, becomes an ApiException2
            // that carries the formatter's name and the exception's message.
            throw new ApiException2(StringUtil.getFormatterName(this), e.getMessage());
        }
    }
}
