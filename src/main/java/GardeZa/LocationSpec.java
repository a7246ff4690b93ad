package GardeZa;

/**
 * Composite class that handles the different information that defines a
 * configuration
 *
 *
 */
public class LocationSpec implements Cloneable {

	private int mode;
	private ByteBuffer2 pathBuffer = new ByteBuffer2();
	private ByteBuffer2 nameBuffer = new ByteBuffer2();
	private ByteBuffer2 valueBuffer = new ByteBuffer2();

	/**
	 * Constructor receiving the CFG information
	 * 
	 * @param name  The name
	 * @param path  The path
	 * @param mode  The mode
	 * @param value The value
	 */
	public LocationSpec(String name, String path, int mode, String value) {
		this.mode = mode;
		this.pathBuffer.setText(path);
		this.nameBuffer.setText(name);
		this.valueBuffer.setText(value);
	}

	/**
	 * default constructor
	 */
	public LocationSpec() {
		this.reset();
	}

	/**
	 * Resets the instance
	 */
	public void reset() {
		this.mode = 0;
		this.pathBuffer.setText("/");
		this.nameBuffer.clear();
		this.valueBuffer.clear();
	}

	/**
	 * The mode
	 * 
	 * @return the int
	 */
	public int getMode() {
		return this.mode;
	}

	/**
	 * The path
	 * 
	 * @return the String
	 */
	public String getPath() {
		return pathBuffer.getText();
	}

	/**
	 * The mode
	 * 
	 * @param value the int
	 */
	public void setMode(int value) {
		this.mode = value;
	}

	/**
	 * The path
	 * 
	 * @param value the String
	 */
	public void setPath(String value) {
		pathBuffer.setText(value);
	}

	/**
	 * The name
	 * 
	 * @return the String
	 */
	public String getName() {
		return nameBuffer.getText();
	}

	/**
	 * The name
	 * 
	 * @param value the String
	 */
	public void setName(String value) {
		nameBuffer.setText(value);
	}

	/**
	 * The value
	 * 
	 * @return the String
	 */
	public String getValue() {
		return valueBuffer.getText();
	}

	/**
	 * The value
	 * 
	 * @param value the String
	 */
	public void setValue(String value) {
		valueBuffer.setText(value);
	}

	/**
	 * As an element to encrypt: the path is its XMLElement, the name its Id, the value its
	 * MimeType and the mode its encryption type.
	 */
	public String getId() { return getName(); }

	public String getMimeType() { return getValue(); }

	public int getEncryptionType() { return getMode(); }

	/**
	 * Builds a new instance from the text of each buffer, so the clone does not share buffers.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return new LocationSpec(this.nameBuffer.getText(), this.pathBuffer.getText(), this.mode, this.valueBuffer.getText());
	}
}
