package GardeZa;

import java.util.Locale;

/**
 * A reference to a typed value, optionally carrying a name instead.
 */
public final class CellReference extends AbstractItem {

	private TypedValue value;

	private final String name;

	/**
	 * Here the string goes into the TypedValue and the name field stays null.
	 */
	public CellReference(DataType t, String name) {
		this(null, new TypedValue(t, name));
	}

	public CellReference(DataType t, String name, Locale locale) {
		this(null, new TypedValue(t, name, locale));
	}

	/**
	 * Name only: value stays null, so getType returns TypedValue.empty() and getValue and
	 * getStringValue return null.
	 */
	public CellReference(String name) {
		this(name, null);
	}

	public CellReference(TypedValue value) {
		this(null, value);
	}

	public CellReference(String name, TypedValue value) {
		this.value = value;
		this.name = name;
	}

	@Override
	public TypedValue getType() {
		if (value == null) {
			return TypedValue.empty();
		}
		return value;
	}

	public DataType getDataType() { return getType().getDataType(); }

	/**
	 * Returns true when a value is set.
	 */
	@Override
	public boolean isEmpty() {
		return value != null;
	}

	public boolean isResolved() { return isEmpty(); }

	/**
	 * An empty string counts as having no name.
	 */
	public boolean hasName() {
		return name != null && !name.equals("");
	}

	public String getName() {
		return name;
	}

	public TypedValue getValue() {
		return value;
	}

	/**
	 * Returns the value as a string, or null when no value is set.
	 */
	public String getStringValue() {
		if (value != null) {
			return value.toText((String)null);
		}
		return null;
	}

	public int getSize() {
		if (value != null) {
			return value.getSize();
		}
		// -99 signals that no value is set.
		return -99;
	}

	/**
	 * Formats the type name with the name minus its first character.
	 */
	public String toLabel(IdentifierQuoting t) {
		String typeName = StringUtil2.defaultIfEmpty(t.getTypeName(), "?");
		String temp = "";
		// The first character is dropped, so "@x" gives "x" and a one-character name gives an
		// empty string.
		if (name != null && name.length() > 0) {
			temp = name.substring(1);
		}
		return StringUtil2.format(typeName, new String[] { temp });
	}

	/**
	 * Replaces the value.
	 */
	public void setValue(TypedValue value) {
		this.value = value;
	}

	@Override
	public Object clone() {
		// The name is final and shared with the copy; copyFrom clones the value so the two do not
		// share it.
		CellReference copy = new CellReference(name, null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	protected void copyFrom(AbstractItem source) {
		// The cast throws ClassCastException if the source is not a CellReference.
		CellReference that = (CellReference)source;
		this.value = (that.value == null) ? null : (TypedValue)that.value.clone();
	}

}
