/*
 * Renders the attribute value as an HTML anchor whose href is the first argument, with both
 * HTML-encoded, and describes its usage through getInfo.
 */
package GardeZa;

public class LinkFormatter extends BaseFormatter implements Formatter2 {
    public LinkFormatter() {
    }

    @Override
    public String getInfo() {
        return new StringBuilder()
                .append("<rsb:info title='[rss:attr | ")
                .append(StringUtil.getName(this))
                .append("(url)]' desc='Creates a link to the resource specified by the parameter. The text represented by the attribute value is displayed as a hyperlink.'>")
                .append("<ns prefix=HTML             name=http://www.formatlib.example/formatters/html />")
                .append("<input name='url' desc='The location of the resource.' required='true' /> ")
                .append("<output desc='The text represented by the attribute value displayed as a hyperlink.' />")
                .append("</rsb:info>")
                .toString();
    }

    @Override
    public String format(String value, String[] args) throws ApiException2 {
        // At least one argument is required; any beyond the first are ignored.
        if (args.length < 1) {
            throw new ApiException2(StringUtil.getName(this), "You must set one parameter.");
        } else {
            return "<a href=\"" + htmlEncode(args[0]) + "\">" + htmlEncode(value) + "</a>";
        }
    }

    /**
     * Escapes ampersand, angle brackets and both quote kinds so neither text can end the href
     * attribute or open a tag; "a<b" becomes "a&lt;b". Null becomes the empty string, so a null
     * value gives an empty link text.
     */
    private static String htmlEncode(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
