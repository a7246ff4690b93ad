/*
 * Renders a MetadataRow as an HTML page holding one table: openHtml and closeHtml return the fixed
 * page start and end, and formatItems builds one row per property, sorted by name, pairing each
 * XML-encoded name with its XML-encoded first value.
 */
package LanneTro;

import java.util.Arrays;

class HtmlTableFormatter implements ItemFormatter {
    @Override
    public String closeHtml() throws FunctionException
    {
        return "</body></html>";
    }

    @Override
    public String openHtml(MetadataRow currentRowItem, String[] filelistItems) throws FunctionException
    {
        return "<html><body>";
    }

    @Override
    public String formatItems(MetadataRow currentRowItem) throws FunctionException
    {
        String result = "<table>";

        String[] propertyNames = currentRowItem.getPropertyNames();
        // Sorting in place makes the row order alphabetical, whatever order getPropertyNames
        // returns.
        Arrays.sort(propertyNames);

        for (int i = 0; i < propertyNames.length; i++) {
            // Only the first value of each property is shown
            String value = currentRowItem.getStringProperty(propertyNames[i] + "#1");
            result += "<tr><td>" + encodeText(propertyNames[i]) + "</td><td>" + encodeText(value) + "</td></tr>";
        }

        return result + "</table>";
    }

    private static String encodeText(String text)
    {
        // Null is passed through unencoded, so string concatenation writes it into the cell as the
        // text "null".
        return (text == null) ? null : NameUtils.xmlEncode(text);
    }

    @Override
    public String getDescriptor()
    {
        return "<rsb:info title='[item.*]' descr='Formats the attributes of an item as a HTML table.'/>";
    }
}
