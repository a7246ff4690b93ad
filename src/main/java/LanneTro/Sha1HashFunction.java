/*
 * A formatter that hashes the attribute value with SHA-1 over its UTF-8 bytes and returns the
 * digest as Base64, or as hex when the first parameter parses as false.
 */
package LanneTro;

import java.security.MessageDigest;

public class Sha1HashFunction extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        // The descriptor markup lists the single optional parameter and its default of true.
        return "<rsb:info title='[rss:attr | sha1hash([converttobase64])]' desc='Computes the SHA-1 hash of the attribute value.'>" + 
               "<input name='encodetobase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' values='true, false' def='true' />" +
               "<ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc />" +
               "<output desc='The base 64 encoded SHA1 hash.'/>" +
			   "</rsb:info>";
    }
    
    @Override
    public String format(String arg, String[] params) throws FunctionException
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            byte[] hash = messageDigest.digest(arg.getBytes("utf-8"));
            
            // A missing parameter, or one that parses as true, falls through to Base64. Only an
            // explicit false, as in sha1hash(false), selects the hex form.
            if (params.length > 0 && StringUtil.parseBoolean(params[0], true) == false)
            	return StringUtil.asString(StringUtil.toHex(hash, true));
            else
            	return StringUtil.toBase64(hash);
        }
        catch (Exception e)
        {
            // A null arg throws NullPointerException inside the try, so it is also reported as a
            // FunctionException that carries the function name and the cause's message.
            throw new FunctionException(StringUtil.functionName(this), e.getMessage());
        }
    }
}
