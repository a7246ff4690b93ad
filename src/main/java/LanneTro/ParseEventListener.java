package LanneTro;

/**
 * 
 * Parse event callbacks
 * 
 * 1) onStatus
 * 2)  on Element
 * 3)  on Attribute
 */
public interface ParseEventListener {
	public void onStatus(int parser_state, String message);
	/**
	 * line_no is the source line where the element was read.
	 */
	public void onElement(String ind, String token, int line_no);
	public void onAttribute(String attr_name, String attr_value);
}
