/*
 * A plain holder of export options that only package code can construct. Every text field defaults
 * to empty, the count to 0, enabled to false and items to an empty Vector.
 */
package LanneTro;

import java.util.Vector;

public class ExportSettings {

	/**
	 * Starts as the shared CryptoBase2.EMPTY_BYTES value. getData returns whichever array is held.
	 */
	private byte[] data = CryptoBase2.EMPTY_BYTES;
	private int count = 0;
	private String name = "";
	private String description = "";
	private String type = "";
	private String format = "";
	private String group = "";
	private String tag = "";
	private String label = "";
	private String prefix = "";
	private String suffix = "";
	private String pattern = "";
	private String source = "";
	private String target = "";
	private String comment = "";
	private boolean enabled = false;
	/**
	 * Stored and returned by reference, so changes made through getItems, or to the vector passed
	 * to setItems, change these settings directly.
	 */
	private Vector items = new Vector();

	ExportSettings() {
	}

	public byte[] getData() {
		return this.data;
	}

	public void setData(byte[] data) {
		// The argument passes through ByteUtil.copy, while getData hands out the stored array
		// itself.
		this.data = ByteUtil.copy(data);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		// Setters store whatever they are given, including null, and the getters then return null
		// instead of the empty default.
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Vector getItems() {
		return this.items;
	}

	public void setItems(Vector items) {
		this.items = items;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFormat() {
		return this.format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getGroup() {
		return this.group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public int getCount() {
		return this.count;
	}

	public void setCount(int count) {
		// Any int is accepted, including a negative one.
		this.count = count;
	}

	public String getTag() {
		return this.tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPrefix() {
		return this.prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return this.suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getPattern() {
		return this.pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getSource() {
		return this.source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTarget() {
		return this.target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}
}
