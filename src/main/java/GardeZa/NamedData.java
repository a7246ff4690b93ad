package GardeZa;

/**
 * A plain holder for a name and a byte array; the array is stored and returned as given.
 */
public class NamedData {
	
	/** data */
	private byte[] data;
	
	/** name */
	private String name;
	
	/**
	 * Get the data.
	 * @return data
	 */
	public byte[] getData() {
		return this.data;
	}
	
	/**
	 * Set data.
	 * @param data data
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Get name.
	 * @return name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Set name.
	 * @param name name
	 */
	public void setName(String name) {
		this.name = name;
	}
}
