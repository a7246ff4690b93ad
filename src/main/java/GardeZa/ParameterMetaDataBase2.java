/*
 * Describes prepared-statement parameters under one fixed model. The count comes from the
 * constructor. Every index, which these methods ignore, reports an IN parameter of SQL type
 * VARCHAR held as java.lang.String, not nullable and unsigned, with precision and scale 0.
 * checkParameterIndex lets callers reject an index outside that count.
 */
package GardeZa;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class provides the base of ParameterMetaData implementations.
 */
public abstract class ParameterMetaDataBase2
{
	private int parameterCount;
	
	/**
	 * This constructor initialises this class.
	 */
	public ParameterMetaDataBase2(int parameterCount)
	{
		this.parameterCount = parameterCount;
	}
	
	
	public String getParameterClassName(int i)
		throws SQLException
	{
		return "java.lang.String";
	}
	
	
	public int getParameterCount()
		throws SQLException
	{
		return parameterCount;
	}
	
	
	public int getParameterMode(int i)
		throws SQLException
	{
		return ParameterMetaData.parameterModeIn;
	}
	
	
	public int getParameterType(int i)
		throws SQLException
	{
		return Types.VARCHAR;
	}
	
	
	public String getParameterTypeName(int i)
		throws SQLException
	{
		return "VARCHAR";
	}
	
	
	public int getPrecision(int i)
		throws SQLException
	{
		return 0;
	}
	
	
	public int getScale(int i)
		throws SQLException
	{
		return 0;
	}
	
	
	public int isNullable(int i)
		throws SQLException
	{
		return ParameterMetaData.parameterNoNulls;
	}
	
	
	public boolean isSigned(int i)
		throws SQLException
	{
		return false;
	}
	
	
	public boolean isWrapperFor(Class<?> type)
		throws SQLException
	{
		return false;
	}
	
	
	/**
	 * No wrapped object is exposed: unwrap returns null and isWrapperFor reports false for any
	 * type.
	 */
	public <T> T unwrap(Class<T> type)
		throws SQLException
	{
		return null;
	}
	
	
	void checkParameterIndex(int index)
		throws SQLException
	{
		int count = getParameterCount();
		
		// Indexes are 1-based. With a count of 3, only 1 to 3 pass, and 0 or 4 throw.
		if(index < 1 || index > count)
			throw new GeneralSqlException(ErrorFactory2.format(
				"Index [{0}] in the parameter metadata is out of range.", index));
	}
}
