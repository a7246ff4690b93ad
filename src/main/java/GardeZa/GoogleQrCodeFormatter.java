/*
 * Formats each data value as an HTML img tag whose source is a Google Chart API request for a QR
 * code. Size and output encoding come from optional arguments, and the tags are concatenated with
 * nothing between them.
 */
package GardeZa;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GoogleQrCodeFormatter implements Formatter2 {

    @Override
    public String getDescription() {
        // Fixed usage metadata; format does not read it.
        return "<rsb:info title=\'[rss:attr | googleqrcode([integer_width][, integer_height][, encoding])]\' desc=\'Returns a QR code that encodes the attribute value.\'>" +
               "<ns prefix=\'Graphic\'    name=\'http://www.formatters.example/formatters/graphics\' />" +
               "<input name=\'width\'  desc=\'The optional width of the output. Default is 400.\' default=\'400\' />" +
               "<input name=\'height\' desc=\'The optional height of the output. Default is 600.\' default=\'600\' />" +
               "<input name=\'encoding\' desc=\'The optional encoding of the output. Available encodings are Shift_JIS, UTF-8, or ISO-8859-1. Default is UTF-8.\' />" +
               "<output desc=\'Google-o-meter chart pointing to the specified attr value.\'/>" +
               "</rsb:info>";
    }

    @Override
    public String format(String[] data, String[] args)
        throws ApiException2 {

        String result = "";

        String encoding = "UTF-8";
        String width = "150";
        String height = "150";

        // Arguments are positional: width, height, then encoding, and any further ones are
        // ignored. With none, the request asks for 150x150 in UTF-8.
        if (args.length > 0) {
            width = args[0];
        }
        if (args.length > 1) {
            height = args[1];
        }
        if (args.length > 2) {
            encoding = args[2];
        }

        // Empty data gives an empty string. Every value and argument is URL-encoded, so "a b" is
        // sent as chl=a+b.
        for (int i = 0; i < data.length; i++) {
            result += "<img src='";
            result +=
"http://chart.apis.google.com/chart?chs=" + urlEncode(width) + "x" + urlEncode(height) +
"&cht=qr&chl=" + urlEncode(data[i]) + "&choe=" + urlEncode(encoding);
            result += "'>";
        }

        return result;

    }

    /**
     * String.valueOf turns null into the text "null". UTF-8 is a charset every Java platform must
     * support, so the catch only rethrows unchecked.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
