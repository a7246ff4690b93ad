/*
 * Builds one HTML img tag per attribute value, each pointing at the Google Chart API QR endpoint
 * with the requested size and output encoding. describe returns the XML metadata for the
 * formatter. evaluate4 reads an optional width, height and encoding from args by position, then
 * concatenates one tag for each attribute.
 */
package LanneTro;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GoogleQrCodeFunction implements FunctionDescriptor {
	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | googleqrcode([integer_width][, integer_height][, encoding])]' desc='Returns a QR code that encodes the attribute value.'>" +
			"<ns prefix='Graphic'    name='http://www.vendor.example/formatters/graphics' />" +
			"<input name='width'  desc='The optional width of the output. Default is 400.' default='400' />" +
			"<input name='height' desc='The optional height of the output. Default is 600.' default='600' />" +
			"<input name='encoding' desc='The optional encoding of the output. Available encodings are Shift_JIS, UTF-8, or ISO-8859-1. Default is UTF-8.' />" +
			"<output desc='Google-o-meter chart pointing to the specified attr value.'/>" +
			"</rsb:info>";
	}

	@Override
	public String evaluate4(String[] attributes, String[] args) throws FunctionException {

		// An empty attributes array returns this empty string.
		String result = "";
		String encoding = "UTF-8";
		// With no size arguments the chart is 150x150. A single argument sets only the width.
		String width = "150", height = "150";

        if (args.length > 0) {
			width = args[0];
			}
			
		if (args.length > 1) {
			height = args[1];
		}
			
		if (args.length > 2) {
			encoding = args[2];
		}
		
		for (int i = 0; i < attributes.length; i++) {

			result += "<img src='";
			String googleUrl = "http://chart.apis.google.com/chart?chs=" + width + "x" + height + "&cht=qr&chl=";
			
			// The attribute value is always URL-encoded as UTF-8, whatever the encoding argument
			// says; that argument is passed only as the choe parameter. For example, width 200,
			// height 100 and the value "a b" produce chs=200x100&cht=qr&chl=a+b&choe=UTF-8.
			result += googleUrl + URLEncoder.encode(attributes[i], StandardCharsets.UTF_8) + "&choe=" + encoding;
			result += "'>";
			
		}
		
		return result;
	}
}
