/*
 * Subclasses supply attribute specs, list conversion and a command-reading hook. The protected
 * helpers read a column by position and fall back to a default when it is null, and carry a string
 * table through XML with one Info element per entry.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads typed column values and converts name/value tables to and from {@code <Root><Info>} XML.
 */
abstract class RootInfoCodec {

    public abstract AttributeSpec[] getSpecs();

    public abstract Vector toList(Object object);

    public abstract Object readValue(JdbcCommand command) throws Exception;

    protected Object readRaw(JdbcCommand command, int position) throws Exception {
        Object obj = command.getObject(position);
        return (obj == null) ? null : obj;
    }

    /**
     * The column value is cast to String before conversion, so a non-string column raises
     * ClassCastException instead of yielding the default.
     */
    protected int readInt(JdbcCommand command, int position, int defaultValue) throws Exception {
        Object obj = readRaw(command, position);

        return (obj == null) ? defaultValue : FunctionUtil.toInt((String) obj, defaultValue);
    }

    protected boolean readBoolean(JdbcCommand command, int position, boolean defaultValue)
            throws Exception {
        Object obj = readRaw(command, position);

        return (obj == null) ? defaultValue : FunctionUtil.toBoolean((String) obj, defaultValue);
    }

    protected String readString(JdbcCommand command, int position, String defaultValue)
            throws Exception {
        Object obj = readRaw(command, position);

        return (obj == null) ? defaultValue : (String) obj;
    }

    /**
     * Returns null for null or empty input; otherwise the handler collects the Info values found
     * under /Root.
     */
    protected Hashtable loadInfoTable(String info) {
        if (!FunctionUtil.isNullOrEmpty(info)) {
            NameValueHandler xmlh = new NameValueHandler();
            xmlh.setPath("/Root/Info");
            xmlh.parse(info);

            return xmlh.getValues();
        } else
            return null;
    }

    /**
     * Keys and values must be Strings and are XML-escaped; entry order follows the Hashtable's
     * enumeration. Example: {a=1} gives <Root><Info name="a">1</Info></Root>, and a null table
     * gives null.
     */
    protected String toXml(Hashtable ht) {
        if (ht != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("<Root>");
            Enumeration em = ht.keys();
            while (em.hasMoreElements()) {
                String key = (String) em.nextElement();
                String value = (String) ht.get(key);

                sb.append("<Info name=\"").append(FunctionUtil.escapeXml(key)).append("\">");
                sb.append(FunctionUtil.escapeXml(value));
                sb.append("</Info>");
            }
            sb.append("</Root>");

            return sb.toString();
        } else
            return null;
    }
}
