import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriversTest {
  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  // Serves one SOCKS5 CONNECT (no authentication, IPv4 address) and relays it until either side closes.
  private static void socks5Relay(ServerSocket proxy) {
    try (Socket client = proxy.accept()) {
      java.io.DataInputStream in = new java.io.DataInputStream(client.getInputStream());
      java.io.OutputStream out = client.getOutputStream();
      in.readFully(new byte[in.readUnsignedShort() & 0xFF]);
      out.write(new byte[] {5, 0});
      byte[] request = new byte[10];
      in.readFully(request);
      try (Socket server = new Socket(java.net.InetAddress.getByAddress(java.util.Arrays.copyOfRange(request, 4, 8)),
          ((request[8] & 0xFF) << 8) | (request[9] & 0xFF))) {
        out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        Thread back = new Thread(() -> {
          try {
            server.getInputStream().transferTo(out);
          } catch (java.io.IOException closed) {
          }
        });
        back.start();
        in.transferTo(server.getOutputStream());
        server.shutdownOutput();
        back.join();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  void driverCommandLinesPrintTheirVersions() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      cdata.jdbc.csv.CSVDriverMain.main(new String[] {"--version"});
      cdata.jdbc.redis.RedisDriverMain.main(new String[] {"--version"});
    } finally {
      System.setOut(out);
    }
    assertTrue(buf.toString().contains("(Build: 18.0.6705.0)"), buf.toString());
    assertTrue(buf.toString().contains("(Build: 18.0.6684.0)"), buf.toString());
  }

  @Test
  void commandLineRefusesUnknownOptionsAndMissingValues() throws Exception {
    Exception unknown = assertThrows(GardeZa.ApiException2.class, () -> GardeZa.CommandLine.parse(new String[] {"-version"}));
    assertTrue(unknown.getMessage().contains("Unrecognized option: -version"), unknown.getMessage());
    Exception missing = assertThrows(GardeZa.ApiException2.class, () -> GardeZa.CommandLine.parse(new String[] {"-P", "--version"}));
    assertTrue(missing.getMessage().contains("Missing argument for option: -P"), missing.getMessage());
    assertTrue(GardeZa.CommandLine.parse(new String[] {"-P", "3307"}).hasEntry(GardeZa.CommandLine.OPT_PORT));
  }

  @Test
  void remotingDaemonRefusesWithoutALicence(@TempDir Path dir) throws Exception {
    int port = freePort();
    GardeZa.AliasRegistry args = GardeZa.CommandLine.parse(new String[] {"-P", "" + port, "-c", "DataSource=" + dir});
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      Exception e = assertThrows(GardeZa.ApiException2.class, () -> GardeZa.CommandLine.run(new GardeZa.RemotingDaemon(), args, "test"));
      assertEquals("The remoting daemon cannot be started.", e.getMessage());
    } finally {
      System.setOut(out);
    }
    assertTrue(buf.toString().contains("Could not find a valid license"), buf.toString());
    assertThrows(java.io.IOException.class, () -> new Socket("127.0.0.1", port).close());
  }

  @Test
  void redisDriverLogsInWithThePasswordAndRefusesStatementsWithoutALicence() throws Exception {
    int port = freePort();
    Process redis = new ProcessBuilder("redis-server", "--port", "" + port, "--save", "", "--requirepass", "pw").start();
    try {
      for (int i = 0; i < 100; i++) {
        try (Socket s = new Socket("127.0.0.1", port)) {
          break;
        } catch (java.io.IOException notYet) {
          Thread.sleep(50);
        }
      }
      Class.forName("cdata.jdbc.redis.RedisDriver");
      String url = "jdbc:redis:Server=127.0.0.1;Port=" + port + ";Other=;Password=";
      SQLException wrong = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "wrong"));
      assertTrue(wrong.getMessage().startsWith("WRONGPASS"), wrong.getMessage());
      try (Connection c = DriverManager.getConnection(url + "pw")) {
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> c.prepareStatement("INSERT INTO Keys (RedisKey, Value, ValueIndex, RedisType) VALUES (?, ?, ?, ?)"));
        assertTrue(e.getMessage().startsWith("Could not find a valid license"), e.getMessage());
      }
      try (Connection c = new cdata.jdbc.redis.RedisDataSource("cdata.jdbc.redis.RedisDriver", "jdbc:redis:Server=127.0.0.1;Port=" + port + ";Other=").getConnection("default", "pw")) {
        cdata.jdbc.redis.RedisConnection rc = (cdata.jdbc.redis.RedisConnection) c;
        assertTrue(!rc.createClassFactory().createStatement(rc).executeQuery("SELECT * FROM Keys").next());
      }
      try (ServerSocket proxy = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
        Thread relay = new Thread(() -> socks5Relay(proxy));
        relay.start();
        try (Connection c = DriverManager.getConnection(url + "pw;FirewallType=SOCKS5;FirewallServer=127.0.0.1;FirewallPort=" + proxy.getLocalPort())) {
          assertTrue(!c.isClosed());
        }
        relay.join(5000);
        assertTrue(!relay.isAlive(), "the connection did not go through the SOCKS5 proxy");
      }
      LanneTro.CommandLine args = LanneTro.DaemonLauncher.parseArguments(new String[] {"--port", "" + freePort(), "-c", url.substring(11) + "pw"});
      PrintStream out = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buf, true));
      try {
        Exception daemon = assertThrows(Exception.class, () -> LanneTro.DaemonLauncher.startRemotingServer(new LanneTro.RemotingDaemon(), args, "test"));
        assertEquals("The remoting daemon cannot be started.", daemon.getMessage());
      } finally {
        System.setOut(out);
      }
      assertTrue(buf.toString().contains("Connection test successful.") && buf.toString().contains("Could not find a valid license"), buf.toString());
    } finally {
      redis.destroy();
      redis.waitFor();
    }
    SQLException refused = assertThrows(SQLException.class,
        () -> DriverManager.getConnection("jdbc:redis:Server=127.0.0.1;Port=" + port + ";AuthScheme=NONE;Other="));
    assertEquals(true, refused.getMessage().startsWith("Could not connect to 127.0.0.1:" + port), refused.getMessage());
    // A tunnel proxy that answers CONNECT with 503 and keeps the connection open: connecting fails instead of hanging.
    try (ServerSocket proxy = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      Thread answer = new Thread(() -> {
        try (Socket s = proxy.accept()) {
          s.getInputStream().read(new byte[4096]);
          s.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
          s.getInputStream().read();
        } catch (java.io.IOException closed) {
        }
      });
      answer.setDaemon(true);
      answer.start();
      SQLException tunnel = assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> assertThrows(SQLException.class, () -> DriverManager.getConnection(
          "jdbc:redis:Server=127.0.0.1;Port=" + port + ";AuthScheme=NONE;Other=;FirewallType=TUNNEL;FirewallServer=127.0.0.1;FirewallPort=" + proxy.getLocalPort())));
      assertTrue(tunnel.getMessage().contains("Firewall error. HTTP/1.1 503"), tunnel.getMessage());
    }
  }

  @Test
  void redisDriverConnectsOverTlsOnlyToTheServerCertificateGivenWithAPemClientCertificate(@TempDir Path dir) throws Exception {
    int port = freePort();
    String cert = Path.of(DriversTest.class.getResource("/tls/cert.pem").toURI()).toString();
    String key = Path.of(DriversTest.class.getResource("/tls/key.pem").toURI()).toString();
    Path pem = dir.resolve("client.pem");
    java.nio.file.Files.write(pem, (java.nio.file.Files.readString(Path.of(cert)) + java.nio.file.Files.readString(Path.of(key))).getBytes());
    Process redis = new ProcessBuilder("redis-server", "--port", "0", "--tls-port", "" + port, "--tls-cert-file", cert, "--tls-key-file", key,
        "--tls-ca-cert-file", cert, "--tls-auth-clients", "yes", "--save", "", "--requirepass", "pw").start();
    try {
      for (int i = 0; i < 100; i++) {
        try (Socket s = new Socket("127.0.0.1", port)) {
          break;
        } catch (java.io.IOException notYet) {
          Thread.sleep(50);
        }
      }
      Class.forName("cdata.jdbc.redis.RedisDriver");
      String url = "jdbc:redis:Server=127.0.0.1;Port=" + port + ";UseSSL=true;Other=;SSLClientCertType=PEMKEY_FILE;SSLClientCertSubject=*;SSLClientCert=" + pem + ";";
      SQLException untrusted = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "Password=pw"));
      assertTrue(untrusted.getMessage().contains("not trusted"), untrusted.getMessage());
      SQLException wrong = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "SSLServerCert=" + cert + ";Password=wrong"));
      assertTrue(wrong.getMessage().startsWith("WRONGPASS"), wrong.getMessage());
      try (Connection c = DriverManager.getConnection(url + "SSLServerCert=" + cert + ";Password=pw")) {
        assertTrue(!c.isClosed());
      }
    } finally {
      redis.destroy();
      redis.waitFor();
    }
  }
}
