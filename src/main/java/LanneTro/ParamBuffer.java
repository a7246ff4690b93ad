package LanneTro;

import java.sql.Types;

/**
 * The values of one row of an updatable result set: the edits pending for the row, or the row as
 * read back after an update. Each slot records whether a value was set in it. The owning cache,
 * when there is one, lends its shared converter.
 */
class ParamBuffer {
	private final ParameterCache owner;
	private final Object[] values;
	private final boolean[] set;

	public ParamBuffer(ParameterCache owner, Object[] values) {
		this.owner = owner;
		this.values = values;
		this.set = new boolean[values.length];
	}

	public boolean isSet(int index) {
		return index >= 0 && index < set.length && set[index];
	}

	public void set(int index, Object value) {
		values[index] = value;
		set[index] = true;
	}

	/**
	 * The value as the SQL type asks (java.sql.Types); -99 gives the value as it is stored.
	 */
	public Object getValue(int index, int sqlType) throws Exception {
		Object value = values[index];
		if (value == null || sqlType == -99) {
			return value;
		}
		ValueConverter converter = owner != null ? owner.getHelper() : new ValueConverter();
		String text = converter.toText(value, null);
		if (sqlType == Types.VARCHAR) {
			return text;
		}
		return TypeConverter.defaultInstance.convert(text, sqlType, 0);
	}
}
