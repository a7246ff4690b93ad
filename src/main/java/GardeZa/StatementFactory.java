/*
 * Factory for the java.sql objects of a connection; seven of the nine methods take the
 * BaseConnection they belong to, and each may throw SQLException.
 */
package GardeZa;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * StatementFactory holds create methods that relate to the Statement object
 */
public interface StatementFactory {
    
    Statement createStatement(BaseConnection connection) throws SQLException;

    PreparedStatement createPreparedStatement(String sql, BaseConnection connection) throws SQLException;

    CallableStatement createCallableStatement(String sql, BaseConnection connection) throws SQLException;

    DatabaseMetaData createDatabaseMetaData(BaseConnection connection) throws SQLException;

    /**
     * Built from the given Column array and field node as well as the connection.
     */
    ResultSetMetaData createResultSetMetaData(BaseConnection connection, Column[] metaData, AbstractFieldNode fields) throws SQLException;

    ResultSet createResultSet(ResultCursor source, BaseConnection connection) throws SQLException;

    ResultSet createSPResultSet(ResultCursor source, BaseConnection connection) throws SQLException;

    /**
     * Prepared-statement parameter metadata needs only the parameter count, while the callable
     * form takes the procedure's column list.
     */
    ParameterMetaData createPreparedParameterMetaData(int count) throws SQLException;

    ParameterMetaData createCallableParameterMetaData(ProcedureColumnList columns) throws SQLException;
}
