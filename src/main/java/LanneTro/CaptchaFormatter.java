package LanneTro;

/**
 * The captcha formatter. Drawing captcha images is not supported: every call fails with a
 * FunctionException saying so.
 */
public class CaptchaFormatter extends AttributeFormatter implements FunctionDescriptor {
	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | captcha([filename])]' desc='Returns a captcha image.  If the file name is not defined the result will be streamed.'><ns prefix='Graphic'    name='http://www.vendor.example/formatters/graphics' /><input name='filename' desc='The optional file name to write the image to.' /><output desc='The captcha.'/></rsb:info>";
	}

	@Override
	public String format(String value, String[] args) throws FunctionException {
		// Calling this formatter always fails, whatever the value or parameters.
		throw new FunctionException(StringUtil.getFunctionName(this), "This formatter is not supported currently.");
	}
}
