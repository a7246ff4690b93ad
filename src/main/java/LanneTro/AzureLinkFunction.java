package LanneTro;

public class AzureLinkFunction extends BaseFunction2 implements FunctionDescriptor
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[ rss:attr | azurelink(sharedkey, account, container, blob [, contenttype]) ]' desc='Retrieves the link required for Azure.'>"
				+ "<ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc />"
				+ "<input name=sharedkey   desc='The shared key used to access Azure.' required=true />"
				+ "<input name=account     desc='The account used to access Azure.' required=true />"
				+ "<input name=container   desc='The name of the container.' required=true />"
				+ "<input name=blob        desc='The name of the blob.' required=true />"
				+ "<input name=contenttype desc='The optional content type of the file.' />"
				+ "<output desc='The link required for Azure.'/></rsb:info>";
	}

	@Override
	public String format(String sName, String[] objects) throws FunctionException
	{
		// Arguments past the fifth are ignored.
		if (objects.length < 4)
		{
			throw new FunctionException("missingparameters", "You must provide at least a shared key, account, container, and blob name in order to retrieve a link.");
		}

		String ret = "mscs://" + objects[1] + ".blob.core.windows.net/" + objects[2] + "/" + objects[3] + "?SharedKey=" + StringUtil.urlEncode(objects[0]);

		if (objects.length > 4)
		{
			ret += "&contentType=" + StringUtil.urlEncode(objects[4]);
		}

		return ret;
	}
}
