import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import other.AAZ3;

public class CSVtoRedis {
  /**
   * Imports data from a set of CSV files located in csvPath into a Redis database.
   */
  public static void importCSVtoRedis(String csvPath, String redisServer, String redisPort, String redisPwd, String[] logfiles) throws SQLException, IOException, ClassNotFoundException {
    // Define the JDBC URL to connect to the CSV driver for reading data.
    // Each CSV file in csvPath will be used as a table.
    String csvURL = "jdbc:csv:DataSource=" + csvPath + ";IncludeFiles=.csv;" + "Other=" + AAZ3.a1ef5b(new byte[]{12, 97, 64, 38});
    if (logfiles[0] != null)
      // A log file is optional, for troubleshooting.
      // Setting the verbosity level to 3 will log all driver activity.
      csvURL = csvURL + ";Logfile=" + logfiles[0] + ";Verbosity=3";

    // Define the JDBC URL to connect to the Redis driver for inserting data.
    String redisURL = "jdbc:redis:Server=" + redisServer + ";Port=" + redisPort + ";" + (redisPwd == null ? "AuthScheme=NONE" : "Password=" + redisPwd) + ";" + "Other=" + AAZ3.a1ef5b(new byte[]{21, 79, 46, 83});
    if (logfiles[1] != null)
      // A log file is optional, for troubleshooting.
      // Setting the verbosity level to 3 will log all driver activity.
      redisURL = redisURL + ";Logfile=" + logfiles[1] + ";Verbosity=3";

    // Connect to the CSV source.
    Connection csvConn = DriverManager.getConnection(csvURL);

    final int limit = 1000;
    int insertedRows = 0;
    int offset = 0;

    // The loop continues only while a batch came back full, so a final batch of exactly 1000 rows
    // triggers one more query that returns nothing and ends the loop.
    do {
      insertedRows = 0;
      // Query the CSV source in batches using the offset variable.
      Statement csvStat = csvConn.createStatement();
      ResultSet csvResults = csvStat.executeQuery("SELECT * FROM nw_redis LIMIT " + limit + " OFFSET " + offset);

      // The offset advances before the rows are read, so the next batch starts after this one even
      // if reading fails partway.
      offset = offset + limit;

      ArrayList<Key> list = new ArrayList<Key>();

      while (csvResults.next()) {
        Key key = new Key();
        key.redisKey = csvResults.getString("RedisKey");
		// An empty column is read as null.
		key.value = csvResults.getString("Value");
		key.valueIndex = csvResults.getString("ValueIndex");
		key.redisType = csvResults.getString("RedisType");
        list.add(key);
        ++insertedRows;
      }

      csvResults.close();

      // Populate a prepared statement using the batch results.
      // Load the Redis JDBC driver.
      Class.forName("cdata.jdbc.redis.RedisDriver");

      // Connect to the Redis source.
      Connection redisConn = DriverManager.getConnection(redisURL);

      String query = "INSERT INTO Keys (RedisKey, Value, ValueIndex, RedisType) VALUES (?, ?, ?, ?)";
      PreparedStatement stmt = redisConn.prepareStatement(query);

      // Set the connection to not autocommit so the INSERT operations can be batched.
      redisConn.setAutoCommit(false);

      for (Key key: list) {

        // Rows whose type is not "hash" are passed over.
        if (!"hash".equalsIgnoreCase(key.redisType))
          continue;

        stmt.clearParameters();
        stmt.setString(1, key.redisKey);
		stmt.setString(2, key.value);
		stmt.setString(3, key.valueIndex);
		stmt.setString(4, key.redisType);
        stmt.addBatch();
      }

      stmt.clearParameters();

      // Execute the batched INSERT operations.
      int[] r = {};
      // Any batch error is printed, the batch is rolled back and the error ends the import.
      try {
        r = stmt.executeBatch();
      } catch (Exception ex) {
        System.out.println(ex.getMessage());
        ex.printStackTrace(System.out);
        redisConn.rollback();
        throw ex;
      } finally {
        // Each batch opens its own Redis connection and statement, which are never closed here.
        redisConn.commit();
      }

    } while (insertedRows >= limit);
  }

  public static void main(String[] args) throws Exception {
    // Accepts 3 to 8 arguments: three required, an optional password, and up to two flag-and-path
    // pairs.
    if (args.length < 3 || args.length > 8)
       throw new Exception("Usage: java -jar CSVtoRedis.jar path_to_csv_files redis_server_address redis_server_port [redis_password] [-clog csv_log_path] [-rlog redis_log_path]");

    String[] logfiles = {null, null};
    // An odd count with a flag at index 3 means no password; an even count shifts every flag one
    // place right. With 7 arguments "-clog" must come first and "-rlog" second.
    if ((args.length == 5 || args.length == 7) && args[3].toLowerCase().equals("-clog"))
      //set the CSV log path
      logfiles[0] = args[4];
    else if ((args.length == 6 || args.length == 8) && args[4].toLowerCase().equals("-clog"))
      //set the CSV log path, password was also provided
      logfiles[0] = args[5];
    // With 5 or 6 arguments a single flag pair may be either "-clog" or "-rlog"; the flag word is
    // compared case-insensitively.
    if (args.length == 5 && args[3].toLowerCase().equals("-rlog"))
      //set the Redis log path
      logfiles[1] = args[4];
    else if (args.length == 6 && args[4].toLowerCase().equals("-rlog"))
      logfiles[1] = args[5];
    else if (args.length == 7 && args[5].toLowerCase().equals("-rlog"))
      logfiles[1] = args[6];
    else if (args.length == 8 && args[6].toLowerCase().equals("-rlog"))
      logfiles[1] = args[7];

    //call the import method; a password is only given when the argument count is even
    importCSVtoRedis(args[0], args[1], args[2],  (args.length == 4 || args.length == 6 || args.length == 8) ? args[3] : null, logfiles);
  }
}
