/*
 * Result-set metadata for this driver; the package-private constructor passes the connection, the
 * columns and the field node to ColumnMetadata, which answers every query.
 */
package cdata.jdbc.csv;

import GardeZa.AbstractFieldNode;
import GardeZa.BaseConnection;
import GardeZa.Column;
import GardeZa.ColumnMetadata;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * <p>This class provides access to metadata for Result Sets.</p>
 */
public class CSVResultSetMetaData extends ColumnMetadata implements ResultSetMetaData {

  CSVResultSetMetaData(BaseConnection connection, Column[] columns, AbstractFieldNode node) throws SQLException {super(connection, columns, node);};

}
