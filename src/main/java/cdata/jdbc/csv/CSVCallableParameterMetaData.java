/*
 * Exposes parameter metadata for callable statements; the constructor passes the procedure's
 * column list to ParameterMetaDataBase, which implements every lookup.
 */
package cdata.jdbc.csv;

import GardeZa.ParameterMetaDataBase;
import GardeZa.ProcedureColumnList;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * <p>This class provides access to parameter meta data.</p>
 */
public class CSVCallableParameterMetaData extends ParameterMetaDataBase implements ParameterMetaData {

  public CSVCallableParameterMetaData(ProcedureColumnList paramList) throws SQLException {super(paramList);};


}
