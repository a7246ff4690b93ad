/*
 * Result set for ordinary queries; the package-private constructor lets only this package's
 * classes wrap a ResultCursor, with AbstractResultSet2 doing the reading.
 */
package cdata.jdbc.csv;

import GardeZa.AbstractResultSet2;
import GardeZa.BaseConnection;
import GardeZa.ResultCursor;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>This class provides functionality for reading result sets.</p>
 */
public class CSVResultSet extends AbstractResultSet2 implements ResultSet {

	CSVResultSet(ResultCursor cursor, BaseConnection connection) throws SQLException {super(cursor, connection);};

}
