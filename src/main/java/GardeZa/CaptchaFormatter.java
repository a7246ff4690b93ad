/*
 * Describes a captcha formatter through its info markup, but format never builds an image: every
 * call throws ApiException2.
 */
package GardeZa;

import java.util.Random;

//@formatter:off
public class CaptchaFormatter extends BaseFormatter implements Formatter2 {
	private int width = 140;
	private int height = 50;
	private Random random = new Random();

	public CaptchaFormatter() {}
	
	/**
	 * The markup advertises one optional filename input and a captcha output.
	 */
	@Override
	public String getInfo() {
		return "<rsb:info title='[rss:attr | captcha([filename])]' desc='Returns a captcha image.  If the file name is not defined the result will be streamed.'><ns prefix='Graphic'    name='http://www.vendor.example/formatters/graphics' /><input name='filename' desc='The optional file name to write the image to.' /><output desc='The captcha.'/></rsb:info>";
	}
	
	@Override
	public String format(String token, String[] params) throws ApiException2{
		// The exception's first argument comes from StringUtil2.functionNameOf applied to this
		// instance.
		throw new ApiException2(StringUtil2.functionNameOf(this), "This formatter is not supported currently.");
	}
}
