/*
 * Exposes a callable statement's output parameters as named row values. The constructor builds one
 * column for each context parameter whose direction is nonzero, and it picks a converter from the
 * connection's settings or the default one. getValue and getReturnValue read from the statement by
 * each column's stored index and pass the result through convertValue.
 */
package GardeZa;

import java.sql.CallableStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallableResultSet extends RowSetResult implements RowValues {
  private ProcedureColumnInfo[] _pcInfo;

  private DataTypeConverter converter = null;

  public CallableResultSet(CallableStatement stmt, ExecutionContext ctx, AbstractJdbcConnection conn) throws Exception {
    super(stmt, conn);

    _pcInfo = buildColumns(ctx);

    if (conn != null && conn.dataConnection instanceof SettingsProvider) {
      converter = ((SettingsProvider) conn.dataConnection).getConverter();
    } else {
      converter = DataTypeConverter.defaultInstance;
    }
  }

  @Override
  public ProcedureColumnInfo[] getColumns() {
    return _pcInfo;
  }

  @Override
  public Object getValue(String name, int targetType) throws Exception {
    Object value = null;
    for (int i = 0; i < _pcInfo.length; i++) {
      if (StringUtil2.equalsIgnoreCase(name, _pcInfo[i].getName())) {
        // The first case-insensitive name match wins. A name that matches nothing leaves value
        // null, and null is still passed to convertValue.
        value = statement.getObject(_pcInfo[i].getIndex());
        break;
      }
    }

    return convertValue(value, targetType);
  }

  @Override
  public Object getReturnValue(int targetType) throws Exception {
    Object value = null;
    // The statement is read only when the first column is named RETURN_VALUE and has a nonzero
    // column type, and then always at index 1.
    if (_pcInfo.length > 0 && _pcInfo[0].getColumnType() != 0 && "RETURN_VALUE".equals(_pcInfo[0].getName())) {
      value = statement.getObject(1);
    }
    return convertValue(value, targetType);
  }

  private ProcedureColumnInfo[] buildColumns(ExecutionContext ctx) {
    List<ProcedureColumnInfo> lproc = new ArrayList<ProcedureColumnInfo>();
    if (ctx != null) {
      for (int i = 0; i < ctx.size(); i++) {
        ParameterDeclaration p = ctx.get(i);
        if (p.getDirection() != 0) {
          // The index is the context position plus one, so a context whose entries 0 and 2 are
          // outputs yields indexes 1 and 3, and input-only entries are skipped.
          int pos = i + 1;
          String name = p.getName();
          int type = p.getDataType();
          ProcedureColumnInfo c = new ProcedureColumnInfo(pos, name, null, null, null, name, p.getDirection(), type, 2000, 2000, PrecisionUtil.getPrecision(type), true, AbstractJdbcConnection.getSqlTypeName(type), null, null);
          lproc.add(c);
        }
      }
    }
    ProcedureColumnInfo[] c = new ProcedureColumnInfo[0];
    if (lproc.size() > 0) {
      c = lproc.toArray(new ProcedureColumnInfo[lproc.size()]);
    }
    return c;
  }

  protected Object convertValue(Object value, int targetType) throws Exception {
    Object tempObj = value;
    // Dates are wrapped in DateValue2 before any formatting.
    if (tempObj instanceof Date) {
      tempObj = new DateValue2((Date) tempObj);
    }

    if (targetType == Types.VARCHAR) {
      return converter.formatValue(tempObj);
    } else if (targetType == -99) {
      // -99 asks for the raw value
      return tempObj;
    }

    // Any other target type is reached through text: the value is formatted first, then that text
    // is converted with the target type's precision.
    String tempStr = converter.formatValue(tempObj);
    return converter.convert(tempStr, targetType, PrecisionUtil.getPrecision(targetType));
  }
}
