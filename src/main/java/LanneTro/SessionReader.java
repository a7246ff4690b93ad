/*
 * Reads a CallableStatement's parameters by name, or its return value, converted to a requested
 * SQL type. The constructor builds parameter metadata from the ParameterList and picks the
 * TypeConverter. getValue and getValueAt use that metadata to read from the statement, and
 * convertValue shapes the result.
 */
package LanneTro;

import java.sql.CallableStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionReader extends MultiResultSet3 implements ParameterSource
{
    private ProcedureParamInfo[] columns;
    private TypeConverter converter = null;

    public SessionReader(
      CallableStatement statement,
      ParameterList parameters,
      ConnectionFactory2 connection)
      throws 
          Exception
    {
        super(statement, connection);
        columns = buildColumns(parameters);

        // A null connection, or one whose dataConnection is not ConnectionSettings, falls back to
        // TypeConverter.defaultInstance.
        if (connection != null && connection.dataConnection instanceof ConnectionSettings)
        {
            converter = ((ConnectionSettings)connection.dataConnection).getSettings();
        }
        else
        {
            converter = TypeConverter.defaultInstance;
        }
    }

    @Override
    public ProcedureParamInfo[] getParameterColumns()
    {
        return this.columns;
    }

    @Override
    public Object getValue(String name, int type) throws Exception
    {
        Object value = null;

        for (int i = 0; i < columns.length; i++)
        {
            // Names match case-insensitively and the first match wins; with no match, null is
            // still converted.
            if (StringUtil.equalsIgnoreCase(name, columns[i].getName()))
            {
                value = statement.getObject(columns[i].getIndex());
                break;
            }
        }

        return convertValue(value, type);
    }

    @Override
    public Object getValueAt(int type) throws Exception
    {
        Object value = null;
      
        // Reads position 1 only when the first column has a nonzero direction and is named exactly
        // RETURN_VALUE.
        if (columns.length > 0 && (columns[0].getDirection() != 0 &&
                 "RETURN_VALUE".equals(columns[0].getName())))
        {
          value = statement.getObject(1);
        }

        return convertValue(value, type);
    }

    private ProcedureParamInfo[] buildColumns(ParameterList params)
    {
        List list = new ArrayList();

        if( params != null )
        {
            for( int i = 0 ; i < params.size() ; i++ )
            {
              ParamValue param = params.get(i);

              // Only parameters with nonzero getScale() are listed, each keeping its 1-based list
              // position; if entries 1 and 3 qualify, their indexes are 1 and 3. getSize() serves
              // as the SQL type code.
              if (param.getScale() != 0)
              {
                String name = param.getName();
                int scale = param.getSize();
                
                list.add(new ProcedureParamInfo(
                  i + 1, name, null, null, null,
                  name, param.getScale(), scale, 
                  2000, 2000,
                  ColumnSizer.lengthFor(scale), true, ConnectionFactory2.getSqlTypeName(scale),
                  null, null));
              }
            }
        }

        return list.size() > 0 ? (ProcedureParamInfo[])list.toArray(new ProcedureParamInfo[list.size()]) : new ProcedureParamInfo[0];
    }

    protected Object convertValue(Object value, int type) throws Exception
    {
        // Dates are wrapped before any branch, so the -99 pass-through also returns the Context3
        // object.
        if (value instanceof Date)
        {
          value = new Context3((Date)value);
        }

        if (type == Types.VARCHAR)
        {
          return converter.format(value);
        }
        if (type == -99)
        {
          return value;
        }
      
        // Other types are formatted to text, then converted using ColumnSizer's length for that
        // type.
        String valueAsString = converter.format(value);
        return converter.convert(valueAsString, type, ColumnSizer.lengthFor(type));
    }
}
