/*
 * Holds a set of report properties: a byte array, an index, a number of texts that start empty, an
 * enabled flag and a list of items. Instances can be made only within the package. Apart from the
 * byte array, every property is stored and returned exactly as given.
 */
package GardeZa;

import java.util.Vector;

// ****************************************************************
// ReportSettings
// ****************************************************************

public class ReportSettings {
    /**
     * Starts as the shared ByteDefaults.DEFAULT_BYTES array. getData returns the stored array
     * itself, so callers should not write into it.
     */
    private byte[] data = ByteDefaults.DEFAULT_BYTES;

    private int index = 0;

    private String name = "";

    private String title = "";

    private String description = "";

    private String author = "";

    private String version = "";

    private String url = "";

    private String keywords = "";

    private String type = "";

    private String color = "";

    private String script = "";

    private String expression = "";

    private String filter = "";

    private String comment = "";

    /**
     * Stays false until setEnabled(true) is called.
     */
    private boolean enabled = false;

    /**
     * A raw Vector. getItems hands out this same list and setItems stores the given list as it is,
     * so changes made through either side are shared.
     */
    private Vector items = new Vector();

    ReportSettings() {
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Stores the result of ByteUtils.copy rather than the caller's array reference.
     */
    public void setData(byte[] newData) {
        data = ByteUtils.copy(newData);
    }

    public String getName() {
        return name;
    }

    public void setName(String sName) {
        name = sName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String sTitle) {
        title = sTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String newDescription) {
        description = newDescription;
    }

    public Vector getItems() {
        return items;
    }

    public void setItems(Vector newItems) {
        items = newItems;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String newAuthor) {
        author = newAuthor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String sVersion) {
        version = sVersion;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Any int is accepted; no range check is made.
     */
    public void setIndex(int iSet) {
        index = iSet;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String sUrl) {
        url = sUrl;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String sKeywords) {
        keywords = sKeywords;
    }

    public String getType() {
        return type;
    }

    public void setType(String sType) {
        type = sType;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String sColor) {
        color = sColor;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String sScript) {
        script = sScript;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String sExpression) {
        expression = sExpression;
    }

    public String getFilter() {
        return comment;
    }

    public void setFilter(String sExpression) {
        comment = sExpression;
    }

    public String getComment() {
        return filter;
    }

    public void setComment(String sExpression) {
        filter = sExpression;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean bSet) {
        enabled = bSet;
    }

}
