/*
 * Stands in for an item that holds no attributes. Operations that read or change a single
 * attribute throw a FunctionException naming itemName. The quiet and bulk variants swallow those
 * errors instead. Because getAttr always throws, getAttrCount and getAttrAt propagate the
 * exception, getAttrValues returns null and setAttrIfPossible returns false. The list and map
 * accessors return fresh empty collections.
 */
package LanneTro;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/** A null-effect item that throws exception on item-specific methods. */
class UnsupportedItem extends ODataAnnotations{
	/**
	 * Appears in every error message; it defaults to _dyntemp and can be reassigned.
	 */
	public String itemName = "_dyntemp";
	public void copyFrom(ODataAnnotations old, boolean clearAfter) throws FunctionException {
		throw new FunctionException("rsb:item", "CopyFrom operation is not supported by " + itemName);
	}

	@Override
	public String getAttrAt(String item,  boolean nullsAllowed, int index) throws FunctionException {
		// Index 1 defers to getAttr, which throws in this class, so every index ends in an
		// exception.
		if (index ==1) {
			return getAttr(item, nullsAllowed);
		}
		throw new FunctionException("rsb:item", "Invalid index, there is only a single value for the attribute " + item + " in item " + itemName );
	}

	@Override
	public int getAttrCount(String item, boolean nullsAllowed) throws FunctionException {
		int count = 1;
		if (getAttr(item, nullsAllowed) == null) {
			count = 0;
		}

		return count;
	}

	@Override
	public String getAttr(String item, boolean nullsAllowed) throws FunctionException {
		throw new FunctionException("rsb:item", "getAttr operation is not supported by " + itemName);
	}

	@Override
	public Vector getAttrValues(String item, boolean nullsAllowed) {
	  Vector results = new Vector();
	  String value = null;
	  // The exception from getAttr is discarded, so value stays null and the result is null rather
	  // than an empty vector.
	  try {
		value = getAttr(item, nullsAllowed);
	} catch (Exception e) {
	}
	  if (value != null) {
		  results.add(value);
	  } else {
		  results = null;
	  }
	  return results;
	}

	@Override
	public void setAttrValues(String attr, Vector values) {
	 // Only the first value is tried. A null or empty vector does nothing, and the setAttr failure
	 // is ignored.
	 if (values != null) {
		 if (values.size() > 0) {
			try {
				setAttr(attr, (String)values.elementAt(0));
			} catch (Exception e) {
			}
		 }
	 }
	}

	@Override
	public void setAttrQuietly(String attr, String value) {
		try {
			setAttr(attr, value);
		} catch (Exception e) {
		}

	}

	@Override
	public Vector getAttrList(String item, boolean nullsAllowed) {
		return new Vector();
	}

	@Override
	public void addAttrValue(String attr, String value) {
	}

	@Override
	public void removeAttrValue(String attr, String value) {

	}

	@Override
	public boolean setAttrIfPossible(String item, String value) {
		// Always ends in the catch because setAttr throws, so the result is false.
		try {
			setAttr(item, value);
			return true;
		} catch (Exception e) {

		}
		return false;
	}

	@Override
	public void setAttr(String item, String value) throws FunctionException {
		throw new FunctionException("rsb:item", "setAttr operation is not supported by " + itemName );
	}

	public void appendAttr(String item, String value) throws FunctionException {
		throw new FunctionException("rsb:item", "AppendAttr operation is not supported by " + itemName );
	}

	/**
	 * Unlike getAttr, this returns null without throwing.
	 */
	public String getAttrOrNull(String item){
		return null;
	}

	public void clearAttr(String item) throws FunctionException {
		throw new FunctionException("rsb:item", "ClearAttr operation is not supported by " + itemName );
	}

	public HashMap getAttributes() {
		return new HashMap();
	}

}
