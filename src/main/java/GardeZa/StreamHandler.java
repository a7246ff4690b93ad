/*
 * Event listener with callbacks for named fields, indexed items, attributes, values, ranges, and
 * the start and end of a depth.
 */
package GardeZa;

public interface StreamHandler extends java.util.EventListener {

	void handleNamed(String field, int type, String value);
	void handleIndexed(int index, String item);
	void handleAttribute(String parentName);
	void handleEnd(int depth);
	void handleRange(int start, long length, int depth);
	void handleStart(int depth);
	void handleValue(int type, String value);
	
}
