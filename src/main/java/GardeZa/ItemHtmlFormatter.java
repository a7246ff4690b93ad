package GardeZa;

import java.util.Arrays;
import java.util.Vector;

/**
 * Renders every attribute of an item as rows of a two-column HTML table, sorted by name.
 */
class ItemHtmlFormatter implements ItemFormatter
{
    @Override
    public String describe() {
        return "<rsb:info title='[item.*]' descr='Formats the attributes of an item as a HTML table.'/>";
    }
    
    @Override
    public String format(final ConnectionSettings4 item, final String[] args) throws ApiException2 {
        String html = "<table>";
        // Assumes the item is a BusItemAdapter; any other ConnectionSettings4 causes a ClassCastException.
        final RsbItem bus = ((BusItemAdapter)item).getBus();
        final Vector names = bus.listMatches("*", false);
        final String[] sorted = new String[names.size()];
        for (int i = 0; i < names.size(); ++i) {
            sorted[i] = (String)names.elementAt(i);
        }
        Arrays.sort(sorted);
        for (int i = 0; i < sorted.length; ++i) {
            String value = "";
            final Vector values = bus.lookupValues(sorted[i], false);
            // Attributes with several values get a nested table of escaped values. Single-valued
            // ones are read through the item under their name, and their value is escaped here.
            if (values != null && values.size() > 1) {
                value += "<table>";
                for (int j = 0; j < values.size(); ++j) {
                    final String v = (String)values.elementAt(j);
                    value = value + "<tr><td>" + TextUtil.escape(v) + "</td></tr>";
                }
                value += "</table>";
            }
            else {
                value = TextUtil.escape(item.getValue(sorted[i]));
            }
            // The attribute name itself is escaped as well.
            html = html + "<tr><td>" + TextUtil.escape(sorted[i]) + "</td><td>" + value + "</td></tr>";
        }
        html += "</table>";
        return html;
    }
}
