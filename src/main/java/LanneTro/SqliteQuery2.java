/*
 * Wraps one JDBC connection to an SQLite database file, with a single current prepared statement,
 * its positional parameters and its latest result. The expected order is open, prepare,
 * addParameter calls, executeQuery or executeUpdate, then next and the getters. Execution consumes
 * the parameters, so they must be added again before each run. Column numbers in the getters are
 * zero-based and are shifted to JDBC's one-based numbering.
 */
package LanneTro;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Vector;

public class SqliteQuery2 {
    private Connection connection;
    private PreparedStatement statement;
    private Vector parameters;
    private ResultSet resultSet;
    private int updateCount;
    private String databasePath;

    public SqliteQuery2(String databasePath) throws java.lang.ClassNotFoundException, java.sql.SQLException {
        parameters = new Vector();
        this.databasePath = databasePath;
        // Loading the driver class registers it with DriverManager, which open needs in order to
        // resolve the jdbc:sqlite: URL.
        Class.forName("org.sqlite.JDBC");
    }

    public boolean isClosed() throws java.sql.SQLException {
        if (connection == null)
            return true;
        return connection.isClosed();
    }

    public void open() throws java.sql.SQLException {
        // Repeated calls keep the current connection; a closed one is replaced.
        if (!isClosed())
            return;
        connection = java.sql.DriverManager.getConnection("jdbc:sqlite:" + databasePath);
    }

    public void close() throws java.sql.SQLException {
        // Closes the result, the statement, then the connection, but leaves the fields set;
        // isClosed then reports true through connection.isClosed.
        if (resultSet != null)
            resultSet.close();
        if (statement != null)
            statement.close();
        if (connection != null)
            connection.close();
    }

    public void prepare(String sql) throws java.sql.SQLException {
        if (resultSet != null)
            resultSet.close();
        if (statement != null)
            statement.close();
        parameters.clear();
        updateCount = -1;
        // Requires open to have run first. The previous result and statement are closed and the
        // parameter list is cleared, so parameters must be added after this call.
        statement = connection.prepareStatement(sql);
    }

    public void executeQuery() throws java.sql.SQLException {
        execute(false);
    }

    public void executeUpdate() throws java.sql.SQLException {
        execute(true);
    }

    public void addParameter(Object value) {
        parameters.add(value);
    }

    public void addParameters(Vector parms) {
        parameters.addAll(parms);
    }

    private void execute(boolean update) throws java.sql.SQLException {
        // Without a prepared statement this returns silently, and the queued parameters stay
        // queued.
        if (statement == null)
            return;
        statement.clearParameters();
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
        updateCount = -1;
        int index = 1;
        for (int i = 0; i < parameters.size(); i++) {
            Object p = parameters.get(i);
            // Each entry binds by its list position plus one; a null entry is bound as
            // Types.OTHER.
            if (p != null) {
                statement.setObject((i + 1), p);
            } else
                statement.setNull((i + 1), Types.OTHER);
        }
        // Whether a result set or an update count is kept follows what execute reports, for either
        // entry point.
        boolean isResult = statement.execute();
        // A failure while fetching the result is swallowed, leaving resultSet null or updateCount
        // at -1.
        try {
            if (isResult)
                resultSet = statement.getResultSet();
            else {
                updateCount = statement.getUpdateCount();
            }
        } catch (java.sql.SQLException throwable) {
        }
        // Parameters are cleared only after execute completes; if execute throws, they remain.
        parameters.clear();
    }

    public boolean next() throws java.sql.SQLException {
        // Returns false when there is no result, so a read loop ends at once after an update.
        if (resultSet == null)
            return false;
        return resultSet.next();
    }

    public int getColumnCount() throws java.sql.SQLException {
        if (resultSet == null)
            throw new java.sql.SQLException("No result set is currently available.");
        return resultSet.getMetaData().getColumnCount();
    }

    public String getColumnName(int col) throws java.sql.SQLException {
        if (resultSet == null)
            throw new java.sql.SQLException("No result set is currently available.");
        return resultSet.getMetaData().getColumnName(col + 1);
    }

    /**
     * -1 after prepare, while a result set is current, or when the count could not be read.
     */
    public int getUpdateCount() {
        return updateCount;
    }

    public Object getObject(int col) throws java.sql.SQLException {
        if (resultSet == null)
            throw new java.sql.SQLException("No result set is currently available.");
        return resultSet.getObject(col + 1);
    }

    public String getString(int col) throws java.sql.SQLException {
        if (resultSet == null)
            throw new java.sql.SQLException("No result set is currently available.");
        // Example: getString(0) reads JDBC column 1.
        col++;
        return resultSet.getString(col);
    }

    public int getInt(int col) throws java.sql.SQLException {
        if (resultSet == null)
            throw new java.sql.SQLException("No result set is currently available.");
        return resultSet.getInt(col + 1);
    }

    public double getDouble(int col) throws java.sql.SQLException {
        if (resultSet == null)
            throw new java.sql.SQLException("No result set is currently available.");
        col++;
        return resultSet.getDouble(col);
    }
}
