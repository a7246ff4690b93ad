package LanneTro;

public class S3LinkFormatter extends BaseFunction2 implements FunctionDescriptor
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[ rss:attr | s3link(sharedkey, accesskey, bucket, path) ]' desc='Retrieves the link required for S3.'>"
				+ "<ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc />"
				+ "<input name=sharedkey   desc='The shared key used to access Amazon.' required=true />"
				+ "<input name=accesskey   desc='The access key used to access Amazon.' required=true />"
				+ "<input name=bucket      desc='The bucket used to access Amazon.' required=true />"
				+ "<input name=path        desc='The path within the bucket for your Amazon account.' required=true />"
				+ "<output desc='The link required for S3.'/></rsb:info>";
	}

	@Override
	public String format(String sName, String[] objects) throws FunctionException
	{
		// Arguments after the fourth are ignored.
		if (objects.length < 4)
		{
			throw new FunctionException("missingparameters", "You must provide at least a sharedkey, accesskey, bucket, and path in order to retrieve a link");
		}

		// The arguments go into the link exactly as given: the bucket becomes the host and both
		// keys go into the query string unencoded.
		return "s3://" + objects[2] + ".s3.amazonaws.com/" + objects[3] + "?SharedKey=" + objects[0] + "&AccessKey=" + objects[1];
	}
}
