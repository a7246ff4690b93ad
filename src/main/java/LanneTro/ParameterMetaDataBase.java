/*
 * Supplies fixed parameter metadata: the parameter count comes from the constructor, and every
 * parameter is reported as an input, non-nullable, unsigned VARCHAR of class String with zero
 * precision and scale. No wrapping is supported, and the per-parameter getters do not check the
 * index themselves.
 */
package LanneTro;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

public abstract class ParameterMetaDataBase {
	private int paramCount;

	public ParameterMetaDataBase(int paramCount) {
		this.paramCount = paramCount;
	}

	public String getParameterClassName(int param) throws SQLException
		{ return "java.lang.String"; }

	public int getParameterCount() throws SQLException
		{ return paramCount; }

	public int getParameterMode(int param) throws SQLException
		{ return ParameterMetaData.parameterModeIn; }

	public int getParameterType(int param) throws SQLException
		{ return Types.VARCHAR; }

	public String getParameterTypeName(int param) throws SQLException
		{ return "VARCHAR"; }

	public int getPrecision(int param) throws SQLException
		{ return 0; }

	public int getScale(int param) throws SQLException
		{ return 0; }

	public int isNullable(int param) throws SQLException
		{ return ParameterMetaData.parameterNoNulls; }

	public boolean isSigned(int param) throws SQLException
		{ return false; }

	public boolean isWrapperFor(Class<?> iface) throws SQLException
		{ return false; }

	public <T> T unwrap(Class<T> iface) throws SQLException
		{ return null; }

	/**
	 * Parameter indexes are one-based: with a count of 3, only indexes 1 to 3 pass, and 0 or 4
	 * raises a DataException.
	 */
	void checkParameterIndex(int param) throws SQLException {
		int paramCount = getParameterCount();
		if (param < 1 || param > paramCount)
			throw new DataException(Messages2.format("Index [{0}] in the parameter metadata is out of range.", Integer.valueOf(param)));
	}
}
