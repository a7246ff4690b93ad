/*
 * Base for named items that also carry a caption, a summary and a long description read from an
 * XML property reader, plus a nesting level.
 */
package LanneTro;

abstract class DocumentedItem extends PathNodeBase {

	private String name = "";
	private String caption = "";
	private String longDescription = "";
	private String summary = "";
	protected int level = 1;

	public DocumentedItem() {

	}

	public DocumentedItem(String name, PropertyList xml, int level) {
		this.name = name;
		caption = xml.getAttributeValue("Name");
		// Only levels below 2 read documentation; each child path is tried from the saved item
		// path, and the reader is then pointed back at that path so the caller continues from the
		// item node.
		if ( level < 2 ) {
			String path = xml.getXPathValue();
			if ( xml.setPath(path + "/Documentation/Summary") ) {
				summary = xml.getNodeBuffer();
			}
			if ( xml.setPath(path + "/Documentation/LongDescription") ) {
				longDescription = xml.getNodeBuffer();
			}
			xml.requirePath(path);
		}
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String description) {
		longDescription = description;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	protected String stripNamePrefix(String id) {
		if ( !StringUtil.isNullOrEmpty(id) ) {
			if ( id.length() > name.length() && id.startsWith(name)
					&& !Character.isLetterOrDigit(id.charAt(name.length())) ) {
				id = id.substring(name.length() + 1);
			}
		}
		return id;
	}

}
