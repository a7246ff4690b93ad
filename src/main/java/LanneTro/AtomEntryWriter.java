/*
 * Renders the item currently held by the item source as an Atom entry element, overriding the
 * element and channel names of the RSS item writer it extends. writeContent picks a title and a
 * content value, falling back when either is missing, then appends any repeated category and link
 * fields. For those fields, appendRepeated decides how many occurrences there are and
 * appendElement writes one element per occurrence.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStreamWriter;

/***
 * AtomEntryWriter writes items as Atom entry elements.
 */
class AtomEntryWriter extends RssItemWriter {


    /**
     * Adds the two repeated field names to the inherited prefixes list before any item is written.
     */
    public AtomEntryWriter() {
        this.prefixes.add("atom:category");
        this.prefixes.add("atom:link");
    }

    @Override
    protected String getElementName() {
        return "entry";
    }

    @Override
    protected String getChannelName() {
        return "atom";
    }

    @Override
    protected void writeContent(OutputStreamWriter output) throws FunctionException, IOException {
        MetadataRow item = getItemSource().currentItem();

        String content = item.getStringProperty("atom:content");
        String title = item.getStringProperty("atom:title");

        // Content falls back from atom:content to rss:description and then to the inherited body
        // text; an empty string counts as missing at each step.
        if ((content == null) || (content.equals(""))) {
            content = item.getStringProperty("rss:description");
        }
        if ((content == null) || (content.equals(""))) {
            content = this.body.toString();
        }
        // Title falls back likewise to rss:title and finally to a fixed placeholder, so the title
        // element is never empty.
        if ((title == null) || (title.equals(""))) {
            title = item.getStringProperty("rss:title");
        }
        if ((title == null) || (title.equals(""))) {
            title = "Untitled Item";
        }
        StringBuffer buffer = new StringBuffer();
        appendTag(buffer, "title", title);
        appendTag(buffer, "content", content);

        appendRepeated(item, buffer, "atom:category", new String[]{
                "label",
                "scheme",
                "term"
        });
        appendRepeated(item, buffer, "atom:link", new String[]{
                "href",
                "rel",
                "type",
                "title"
        });

        output.write(buffer.toString());
    }

    private void appendRepeated(MetadataRow item, StringBuffer buffer, String fieldName, String[] attrNames) throws FunctionException {
        // A count above 1 uses the suffixes #1..#n; a count of 1 writes a single unsuffixed
        // element, and a count of 0 writes nothing.
        int repeatedCount = item.getIntProperty(fieldName);
        if (repeatedCount > 1) {
            for (int i = 1; i <= repeatedCount; i++) {
                appendElement(item, buffer, fieldName, attrNames, i);
            }
        } else if (repeatedCount == 1) {
            appendElement(item, buffer, fieldName, attrNames, 0);
        }
    }

    private void appendElement(MetadataRow item, StringBuffer buffer, String fieldName, String[] attrNames, int index) throws FunctionException {
        // The element name drops the atom: prefix, so atom:link becomes link.
        String itemName = fieldName.substring("atom:".length());

        String itemValue = null;
        // For index 2 of atom:link the text is read from atom:link#2 and each attribute from keys
        // such as atom:link@href#2; index 0 reads atom:link and atom:link@href.
        if (index > 0) {
            itemValue = item.getStringProperty(fieldName + "#" + index);
        } else {
            itemValue = item.getStringProperty(fieldName);
        }
        buffer.append("<" + itemName);
        for (int j = 0; j < attrNames.length; j++) {
            String attribute = null;
            if (index > 0) {
                attribute = item.getStringProperty(fieldName + "@" + attrNames[j] + "#" + index);
            } else {
                attribute = item.getStringProperty(fieldName + "@" + attrNames[j]);
            }

            // Attributes that are null or empty are left out; written values are XML-escaped.
            if ((attribute != null) && (!attribute.equals("")))
                buffer.append(" " + attrNames[j] + "=\"" + escapeXml(attribute) + "\" ");
        }
        buffer.append(">");
        // The element text is XML-escaped, and a missing value is left empty.
        if (itemValue != null)
            buffer.append(escapeXml(itemValue));
        buffer.append("</" + itemName + ">");
    }
}
