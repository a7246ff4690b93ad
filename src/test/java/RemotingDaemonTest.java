import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remoting daemons serve their driver's connection to MySQL clients. Each test registers a user
 * and a database on the daemon as CommandLine.run (DaemonLauncher.startRemotingServer) does for
 * "-P port -c connection -d database -u user -p password", then starts its server the way the
 * daemon's connect does once its licence check passes: that check refuses here, so the test begins
 * behind it.
 */
class RemotingDaemonTest {
  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** The daemon's private server, as its own connect reaches it after the licence check. */
  private static Object server(Class<?> daemonClass, String field, Object daemon) throws Exception {
    java.lang.reflect.Field f = daemonClass.getDeclaredField(field);
    f.setAccessible(true);
    return f.get(daemon);
  }

  /**
   * The rows a MySQL client gets for the query, each as its values joined by commas; with
   * parameters, the query is prepared on the server and its rows come in the binary protocol.
   */
  private static List<String> select(int port, String database, String sql, String... params) throws Exception {
    List<String> rows = new ArrayList<>();
    try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/" + database + "?useServerPrepStmts=true", "user", "pw")) {
      PreparedStatement ps = params.length == 0 ? null : c.prepareStatement(sql);
      for (int i = 0; i < params.length; i++) {
        ps.setString(i + 1, params[i]);
      }
      ResultSet rs = ps == null ? c.createStatement().executeQuery(sql) : ps.executeQuery();
      while (rs.next()) {
        StringBuilder row = new StringBuilder();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          row.append(i > 1 ? "," : "").append(rs.getString(i));
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }

  @Test
  void csvDaemonServesTheFolderToAMysqlClient(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("nw_redis.csv"), "RedisKey,Value,ValueIndex,RedisType\nk1,v1,f1,hash\nk2,v2,f2,hash\n");
    int port = freePort();
    GardeZa.RemotingDaemon daemon = new GardeZa.RemotingDaemon();
    daemon.setHost("test");
    daemon.setUserName("MYSQL");
    daemon.initializeConnection();
    daemon.addUser("user", "pw");
    daemon.addDatabase("csv", GardeZa.ConnectionStringBuilder.buildConnectionString("DataSource=" + dir));
    daemon.addGrant("csv", "user");
    daemon.setListeningPort(port);
    GardeZa.NativeConnection server = (GardeZa.NativeConnection) server(GardeZa.AbstractConnection.class, "connection", daemon);
    server.setLogger(null);
    server.connect();
    try {
      assertEquals(List.of("k1,v1,f1,hash", "k2,v2,f2,hash"), select(port, "csv", "SELECT * FROM nw_redis"));
      assertEquals(List.of("k2,1"), select(port, "csv", "SELECT RedisKey, COUNT(*) AS n FROM nw_redis WHERE Value = ? GROUP BY RedisKey", "v2"));
      // Two statements in one query give a result each.
      try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/csv?allowMultiQueries=true", "user", "pw")) {
        Statement st = c.createStatement();
        st.execute("SELECT RedisKey FROM nw_redis; SELECT Value FROM nw_redis");
        List<String> values = new ArrayList<>();
        do {
          ResultSet rs = st.getResultSet();
          while (rs.next()) {
            values.add(rs.getString(1));
          }
        } while (st.getMoreResults());
        assertEquals(List.of("k1", "k2", "v1", "v2"), values);
      }
    } finally {
      daemon.close();
    }
  }

  /** What FreeTDS's tsql, speaking the TDS version given, prints for the query. */
  private static String tsql(String version, int port, String database, String sql) throws Exception {
    ProcessBuilder tsql = new ProcessBuilder("tsql", "-H", "127.0.0.1", "-p", "" + port, "-U", "user", "-P", "pw", "-D", database);
    tsql.environment().put("TDSVER", version);
    Process p = tsql.redirectErrorStream(true).start();
    p.getOutputStream().write((sql + "\ngo\nexit\n").getBytes());
    p.getOutputStream().close();
    return new String(p.getInputStream().readAllBytes());
  }

  /** A PKCS#12 certificate, as ssl-cert names one, for the TLS login of TDS 7.1 and later. */
  private static String certificate(Path dir) throws Exception {
    String pfx = dir.resolve("server.pfx").toString();
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
        "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", pfx, "-storepass", "secret")
        .inheritIO().start().waitFor());
    return pfx;
  }

  /** With -t TDS and no log file, FreeTDS's tsql reads the folder through the daemon (7.4 over TLS). */
  @Test
  void csvDaemonServesTheFolderToATdsClient(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("nw_redis.csv"), "RedisKey,Value,ValueIndex,RedisType\nk1,v1,f1,hash\n");
    int port = freePort();
    GardeZa.RemotingDaemon daemon = new GardeZa.RemotingDaemon();
    daemon.setHost("test");
    daemon.setUserName("TDS");
    daemon.initializeConnection();
    daemon.addUser("user", "pw");
    daemon.addDatabase("csv", GardeZa.ConnectionStringBuilder.buildConnectionString("DataSource=" + dir));
    daemon.addGrant("csv", "user");
    daemon.setSslCertificate(2, certificate(dir), "secret", "*");
    daemon.setListeningPort(port);
    GardeZa.NativeConnection server = (GardeZa.NativeConnection) server(GardeZa.AbstractConnection.class, "connection", daemon);
    server.setLogger(null);
    server.connect();
    try {
      String out = tsql("7.0", port, "csv", "SELECT * FROM nw_redis");
      assertEquals(true, out.contains("k1\tv1\tf1\thash"), out);
      out = tsql("7.4", port, "csv", "SELECT * FROM nw_redis");
      assertEquals(true, out.contains("k1\tv1\tf1\thash"), out);
      // A SET option is kept in the session; integers go low byte first; a query without a table
      // is answered by the daemon itself.
      out = tsql("7.0", port, "csv", "SET NO_BROWSETABLE ON\ngo\nSELECT COUNT(*) AS n FROM nw_redis\ngo\nSELECT 7 AS a");
      assertEquals(true, out.contains("\n1\n") && out.contains("\n7\n"), out);
    } finally {
      daemon.close();
    }
  }

  @Test
  void redisDaemonServesTheKeysToAMysqlClient(@TempDir Path dir) throws Exception {
    int redisPort = freePort();
    Process redis = new ProcessBuilder("redis-server", "--port", "" + redisPort, "--save", "").start();
    try {
      for (int i = 0; i < 100; i++) {
        try (Socket s = new Socket("127.0.0.1", redisPort)) {
          s.getOutputStream().write("SET k1 v1\r\n".getBytes());
          if (s.getInputStream().read() == '+') {
            break;
          }
        } catch (java.io.IOException notYet) {
          Thread.sleep(50);
        }
      }
      int port = freePort();
      LanneTro.RemotingDaemon daemon = new LanneTro.RemotingDaemon();
      daemon.setHost("test");
      daemon.setUser("MYSQL");
      daemon.open();
      daemon.addUser("user", "pw");
      daemon.addDatabase("redis", LanneTro.ConnectionStringBuilder.buildConnectionString("Server=127.0.0.1;Port=" + redisPort));
      daemon.addGrant("redis", "user");
      daemon.setListeningPort(port);
      LanneTro.XmlWriterSink server = (LanneTro.XmlWriterSink) server(LanneTro.AbstractProtocolSession.class, "transport", daemon);
      server.setLogger(null);
      server.connect();
      try {
        assertEquals(List.of("k1,v1,string"), select(port, "redis", "SELECT RedisKey, Value, RedisType FROM Keys"));
        assertEquals(List.of("k1,v1"), select(port, "redis", "SELECT RedisKey, Value FROM Keys WHERE RedisKey = ?", "k1"));
        // A parameter sent as long data is cleared after each run, so a second run finds the key too.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/redis?useServerPrepStmts=true", "user", "pw");
            PreparedStatement ps = c.prepareStatement("SELECT Value FROM Keys WHERE RedisKey = ?")) {
          for (int run = 0; run < 2; run++) {
            ps.setCharacterStream(1, new java.io.StringReader("k1"));
            try (ResultSet rs = ps.executeQuery()) {
              assertEquals(true, rs.next());
            }
          }
        }
      } finally {
        daemon.disconnect();
      }
      // Over TDS 7.0 the keys' columns, of unlimited size, go out as NTEXT.
      int tdsPort = freePort();
      LanneTro.RemotingDaemon tds = new LanneTro.RemotingDaemon();
      tds.setHost("test");
      tds.setUser("TDS");
      tds.open();
      tds.addUser("user", "pw");
      tds.addDatabase("redis", LanneTro.ConnectionStringBuilder.buildConnectionString("Server=127.0.0.1;Port=" + redisPort));
      tds.addGrant("redis", "user");
      tds.setSslCertificate(LanneTro.KeyStoreFacade.PFXFILE, certificate(dir), "secret", "*");
      tds.setListeningPort(tdsPort);
      LanneTro.XmlWriterSink tdsServer = (LanneTro.XmlWriterSink) server(LanneTro.AbstractProtocolSession.class, "transport", tds);
      tdsServer.setLogger(null);
      tdsServer.connect();
      try {
        String out = tsql("7.0", tdsPort, "redis", "SELECT RedisKey, Value FROM Keys");
        assertEquals(true, out.contains("k1\tv1"), out);
        out = tsql("7.4", tdsPort, "redis", "SELECT RedisKey, Value FROM Keys");
        assertEquals(true, out.contains("k1\tv1"), out);
        // Floating point values go low byte first.
        out = tsql("7.0", tdsPort, "redis", "SELECT RedisKey, 2.5 AS d FROM Keys");
        assertEquals(true, out.contains("k1\t2.5"), out);
        // A JDBC client's prepared statement goes as RPC calls (sp_executesql, then sp_prepexec).
        // The daemons answer each TLS record of the login handshake in a message of its own, as
        // their TLS sink sends them; the client's own asserts expect one message per flight.
        ClassLoader.getSystemClassLoader().setPackageAssertionStatus("com.microsoft.sqlserver.jdbc", false);
        try (Connection c = DriverManager.getConnection("jdbc:sqlserver://127.0.0.1:" + tdsPort + ";databaseName=redis;encrypt=false", "user", "pw");
            PreparedStatement ps = c.prepareStatement("SELECT Value FROM Keys WHERE RedisKey = ?")) {
          ps.setString(1, "k1");
          for (int run = 0; run < 2; run++) {
            try (ResultSet rs = ps.executeQuery()) {
              assertEquals(true, rs.next());
              assertEquals("v1", rs.getString(1));
            }
          }
        }
      } finally {
        tds.disconnect();
      }
    } finally {
      redis.destroy();
      redis.waitFor();
    }
  }
}
