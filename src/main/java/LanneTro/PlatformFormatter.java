package LanneTro;

import java.util.Properties;

/**
 * The platform formatter: aspects of the current runtime.
 */
public class PlatformFormatter extends FormatterBase implements Function4
{
	@Override
	public String describe()
	{
		return "<rsb:info title='platform([detail])' desc='Returns various aspects of the current runtime.'>" +
			"<input name='detail' desc='The optional information sought about the platform. If detail is not specified, Java is returned. The allowed values are osname, osversion, version, username.' values='osname, osversion, version, username'/>" +
			"<output desc='The platform information.'/>" + "</rsb:info>";
	}

	@Override
	public String format(String value, String[] args) throws FunctionException
	{
		// A missing or blank detail yields the platform name.
		if (args.length < 1 || StringUtil.isBlank(args[0]))
			return "java";

		Properties props = System.getProperties();
		// The detail is matched without regard to case.
		String detail = args[0].toLowerCase();
		if (detail.equals("version"))
			return props.getProperty("java.version");
		else if (detail.equals("osversion"))
			return props.getProperty("os.version");
		else if (detail.equals("osname"))
			return props.getProperty("os.name");
		else if (detail.equals("username"))
			return props.getProperty("user.name");
		else if (detail.equals("majorversion"))
			return props.getProperty("java.specification.version");
		// Unknown details fall back to "java" instead of raising an error.
		return "java";
	}
}
