import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cdata.jdbc.csv.CSVConnection;

/** Faults mended in the engines' own code, each checked against the JDK where it can be. */
class EngineFaultsTest {
  @Test
  void redisEngineSignsJwtsWithHmacsAsTheJdkComputesThem() throws Exception {
    byte[] key = new byte[64];
    Arrays.fill(key, (byte) 7);
    // Algorithm ids 0, 1 and 2 are HS256, HS384 and HS512; the last two run on the SHA-512 digest.
    String[] jdk = {"HmacSHA256", "HmacSHA384", "HmacSHA512"};
    for (int id = 0; id < jdk.length; id++) {
      LanneTro.JwsProcessor jws = new LanneTro.JwsProcessor(null, new Object());
      jws.setAlgorithmId(id);
      jws.setKeyBytes(key);
      jws.setInput("payload");
      jws.sign();
      String token = new String(jws.getOutput());
      int dot = token.lastIndexOf('.');
      Mac mac = Mac.getInstance(jdk[id]);
      mac.init(new SecretKeySpec(key, jdk[id]));
      assertArrayEquals(mac.doFinal(token.substring(0, dot).getBytes()), Base64.getUrlDecoder().decode(token.substring(dot + 1)), token);
    }
  }

  @Test
  void redisEngineReadsAnOpenSshClientKeyThatSshKeygenEncryptedWithAPassphrase() throws Exception {
    // ssh-keygen -t ecdsa -N pw: bcrypt over the passphrase's bytes, then aes256-ctr, its default cipher.
    String key = "-----BEGIN OPENSSH PRIVATE KEY-----\n"
        + "b3BlbnNzaC1rZXktdjEAAAAACmFlczI1Ni1jdHIAAAAGYmNyeXB0AAAAGAAAABCsAQGnR4\n"
        + "cyqrLR5klMauetAAAAEAAAAAEAAABoAAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlz\n"
        + "dHAyNTYAAABBBERVOL0jSZSUELdx893naoBK7Tf5nZuY2P5tBSWfrqNqoLbA3lMN13rtlI\n"
        + "bUjxviob5ep0VpgDxTvfMZdWdaCD0AAACgDDA2gcwnAkIbSREDgyiW+CDeffLDk5oscfaJ\n"
        + "54cjeB/uBimo8DcdUT33rV/yXqVHHl3C086XoSH4l/ragqRmJqvSlx7pHk9VC9/bthlUd/\n"
        + "U8YfZpur7LvbqTB7QIuTdriwc03VQn0r2Z5zrNDd4+HvAoqHsXzFJgEj2Vybp62U7z+Fux\n"
        + "QArrlVtutNzu3r5EZFecGQ+h+DT+2KinP/ACPQ==\n"
        + "-----END OPENSSH PRIVATE KEY-----\n";
    // PEMKEY_BLOB (7), as the Redis client loads SSLClientCert; openssl reads the same private value.
    java.security.interfaces.ECPrivateKey ec = (java.security.interfaces.ECPrivateKey) new LanneTro.CertificateInfo3(LanneTro.KeyStoreFacade.PEMKEY_BLOB, key.getBytes(), "pw", "*").getPrivateKey();
    assertEquals(new BigInteger("56af3c0b40e77b6b8484f324879ffa19c23c91ed6aa9e3e43957073b57980d7f", 16), ec.getS());
  }

  @Test
  void csvEngineExportsAnRsaPublicKeyAsTheJdkEncodesIt() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
    // The modulus's top bit is set, so its INTEGER needs a leading zero byte.
    GardeZa.RsaKeyParams params = new GardeZa.RsaKeyParams(unsigned(key.getModulus()), unsigned(key.getPublicExponent()));
    params.setKeyFormat(2);
    String pem = params.exportPublicKey();
    byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    assertArrayEquals(key.getEncoded(), der, pem);
  }

  private static byte[] unsigned(BigInteger n) {
    byte[] b = n.toByteArray();
    return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
  }

  @Test
  void csvJsonExtractFollowsAPathFromTheRoot(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("nw_redis.csv"), "RedisKey,Value\nk1,\"{\"\"a\"\":{\"\"b\"\":\"\"x\"\"}}\"\n");
    try (CSVConnection c = (CSVConnection) new cdata.jdbc.csv.CSVDriver().connect("jdbc:csv:DataSource=" + dir + ";IncludeFiles=.csv;Other=", new Properties());
        ResultSet rs = c.createClassFactory().createStatement(c).executeQuery("SELECT RedisKey, JSON_EXTRACT(Value, '/a/b') AS v FROM nw_redis")) {
      rs.next();
      assertEquals("x", rs.getString(2));
    }
    // A bracketed name, a step over an array's objects, and an index before the first item.
    try (CSVConnection c = (CSVConnection) new cdata.jdbc.csv.CSVDriver().connect("jdbc:csv:DataSource=" + dir + ";IncludeFiles=.csv;Other=", new Properties());
        ResultSet rs = c.createClassFactory().createStatement(c).executeQuery("SELECT JSON_EXTRACT('{\"a\":{\"b\":1}}', '$.a[''b'']') AS n,"
            + " JSON_EXTRACT('{\"x\":[{\"a\":1},{\"b\":2},{\"a\":3}]}', '$.x.a') AS l, JSON_EXTRACT('{\"x\":[1,2,3]}', '$.x[last()-5]') AS i FROM nw_redis")) {
      rs.next();
      assertEquals("1", rs.getString("n"));
      assertEquals("1,3", rs.getString("l"));
      assertEquals(null, rs.getString("i"));
    }
  }

  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  // The Redis daemon is set up as RemotingDaemonTest sets it up, behind its licence check.
  @Test
  void redisDaemonLetsAMysqlClientLogInWithoutADatabaseAndChooseOneLater() throws Exception {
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
      java.lang.reflect.Field transport = LanneTro.AbstractProtocolSession.class.getDeclaredField("transport");
      transport.setAccessible(true);
      LanneTro.XmlWriterSink server = (LanneTro.XmlWriterSink) transport.get(daemon);
      server.setLogger(null);
      server.connect();
      // With no database the handshake response holds the authentication method where the database would be.
      try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/", "user", "pw"); Statement st = c.createStatement()) {
        st.execute("USE redis");
        ResultSet rs = st.executeQuery("SELECT RedisKey, Value FROM Keys");
        assertEquals(true, rs.next());
        assertEquals("k1 v1", rs.getString(1) + " " + rs.getString(2));
      } finally {
        daemon.disconnect();
      }
    } finally {
      redis.destroy();
      redis.waitFor();
    }
  }

  @Test
  void arrayAverageOfAnEmptyArrayIsZeroAsTheArrayMinimumAndMaximumAre() throws Exception {
    assertEquals("0", new GardeZa.ArrayMaxFormatter().format(new String[0], new String[0]));
    assertEquals("0", new GardeZa.ArrayAverageFormatter().format(new String[0], new String[0]));
    assertEquals("0", new LanneTro.ArrayAverageFunction().evaluate4(new String[0], new String[0]));
    assertEquals("1.5", new GardeZa.ArrayAverageFormatter().format(new String[] {"1", "2"}, new String[0]));
  }

  @Test
  void redisEngineRefusesAJwsWithoutItsSignatureAfterVerifyingASignedOne() throws Exception {
    LanneTro.JwsProcessor jws = new LanneTro.JwsProcessor(null, new Object());
    jws.setKeyBytes(new byte[32]);
    jws.setInput("payload");
    jws.sign();
    String token = new String(jws.getOutput());
    jws.setInput(token);
    jws.verify();
    jws.setInput(token.substring(0, token.lastIndexOf('.')));
    assertThrows(LanneTro.ConfigException.class, jws::verify);
  }

  @Test
  void redisEngineRefusesAJweWhosePbes2CountIsAboveAMillion() throws Exception {
    LanneTro.JweProcessor jwe = new LanneTro.JweProcessor(null, new Object());
    jwe.setEncryptionAlgorithm(14); // PBES2-HS256+A128KW
    jwe.setKeyPassword("pw");
    jwe.getProperty("PBES2Count=1000001");
    jwe.setInput("payload");
    jwe.encrypt();
    LanneTro.JweProcessor reader = new LanneTro.JweProcessor(null, new Object());
    reader.setKeyPassword("pw");
    reader.setInput(new String(jwe.getOutput()));
    assertThrows(LanneTro.ConfigException.class, reader::decrypt);
  }

  @Test
  void redisEngineRefusesAJwsThatMarksAHeaderItDoesNotKnowAsCritical() throws Exception {
    byte[] key = new byte[32];
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    String input = b64.encodeToString("{\"alg\":\"HS256\",\"crit\":[\"exp\"],\"exp\":1}".getBytes()) + "." + b64.encodeToString("payload".getBytes());
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    LanneTro.JwsProcessor jws = new LanneTro.JwsProcessor(null, new Object());
    jws.setKeyBytes(key);
    jws.setInput(input + "." + b64.encodeToString(mac.doFinal(input.getBytes())));
    assertThrows(LanneTro.ConfigException.class, jws::verify);
  }

  @Test
  void csvEngineCreatesTheDefaultAsymmetricAlgorithm() throws Exception {
    assertEquals(GardeZa.RsaEngine.class, GardeZa.AsymmetricAlgorithm.createDefault().getClass());
  }

  @Test
  void csvEngineWritesAtomEntryChildrenUnderTheirElementNames() throws Exception {
    String xml = new GardeZa.AtomEntry("Hello").getXml();
    assertEquals(true, xml.contains("<title type=\"text\">Hello</title>"), xml);
  }

  @Test
  void csvEngineNamesTheRootsSubjectAsTheIssuerOfACertificateItSigns() throws Exception {
    Class<?> fn = Class.forName("GardeZa.BaseFunction2");
    java.lang.reflect.Method toKey = fn.getMethod("toRsaKeyData", java.security.interfaces.RSAPrivateKey.class, RSAPublicKey.class);
    java.lang.reflect.Method build = fn.getMethod("buildCertificate", Object.class, String.class, int.class, int.class, int.class,
        GardeZa.CertificateWrapper.class, java.util.Vector.class, String.class);
    java.lang.reflect.Method content = Class.forName("GardeZa.GeneralNameValue").getMethod("getContent");
    build.setAccessible(true);
    toKey.setAccessible(true);
    content.setAccessible(true);
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    java.security.KeyPair rootKeys = gen.generateKeyPair();
    Object rootKey = toKey.invoke(null, rootKeys.getPrivate(), rootKeys.getPublic());
    byte[] rootDer = (byte[]) content.invoke(build.invoke(null, rootKey, "CN=Test Root", 1, 0, 30, null, null, "SHA256"));
    Base64.Encoder pem = Base64.getMimeEncoder(64, "\n".getBytes());
    String rootPem = "-----BEGIN CERTIFICATE-----\n" + pem.encodeToString(rootDer) + "\n-----END CERTIFICATE-----\n"
        + "-----BEGIN PRIVATE KEY-----\n" + pem.encodeToString(rootKeys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
    GardeZa.CertificateWrapper root = new GardeZa.CertificateWrapper(7, rootPem.getBytes(), "", "*", new byte[0], true);
    java.security.KeyPair leafKeys = gen.generateKeyPair();
    Object leafKey = toKey.invoke(null, leafKeys.getPrivate(), leafKeys.getPublic());
    byte[] leafDer = (byte[]) content.invoke(build.invoke(null, leafKey, "CN=Leaf", 2, 0, 30, root, null, "SHA256"));
    java.security.cert.CertificateFactory x509 = java.security.cert.CertificateFactory.getInstance("X.509");
    java.security.cert.X509Certificate leaf = (java.security.cert.X509Certificate) x509.generateCertificate(new java.io.ByteArrayInputStream(leafDer));
    assertEquals("CN=Test Root", leaf.getIssuerX500Principal().getName());
    leaf.verify(rootKeys.getPublic());
  }

  @Test
  void csvEngineEscapesAnAtomEntrysPlainTextAndAttributes() throws Exception {
    GardeZa.AtomEntry entry = new GardeZa.AtomEntry();
    entry.setAuthorName("Smith & Sons");
    entry.setLinkHref("http://example.com/?a=1&b=2");
    String xml = entry.getXml();
    assertEquals(true, xml.contains("<name>Smith &amp; Sons</name>") && xml.contains("href=\"http://example.com/?a=1&amp;b=2\""), xml);
  }

  @Test
  void csvCacheInsertBindsATextLiteralWithItsColumnsSqlType(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("nw_redis.csv"), "RedisKey,Value\nk1,v1\n");
    try (CSVConnection c = (CSVConnection) new cdata.jdbc.csv.CSVDriver().connect("jdbc:csv:DataSource=" + dir + ";IncludeFiles=.csv;Other=", new Properties())) {
      Statement st = c.createClassFactory().createStatement(c);
      try {
        st.execute("INSERT INTO [nw_redis#Cache] (RedisKey) VALUES ('k2')");
      } catch (java.sql.SQLException noCacheDatabase) {
        // The literal is bound to a parameter before the cache database is opened.
      }
      assertEquals(java.sql.Types.VARCHAR, ((GardeZa.AbstractJdbcStatement) st).getStatement().getParameters().get(0).getType());
    }
  }

  @Test
  void csvEngineSocketFactorySetsTheSendAndReceiveBuffersItIsAskedFor() throws Exception {
    GardeZa.ReuseAddressSocketFactory factory = new GardeZa.ReuseAddressSocketFactory();
    try (Socket socket = new Socket(); Socket plain = new Socket();
        DatagramSocket datagram = new DatagramSocket(); DatagramSocket plainDatagram = new DatagramSocket()) {
      factory.setSendBufferSize(socket, 100000);
      factory.setReceiveBufferSize(socket, 50000);
      plain.setSendBufferSize(100000);
      plain.setReceiveBufferSize(50000);
      assertEquals(plain.getSendBufferSize() + " " + plain.getReceiveBufferSize(), socket.getSendBufferSize() + " " + socket.getReceiveBufferSize());
      factory.setDatagramSendBufferSize(datagram, 100000);
      factory.setDatagramReceiveBufferSize(datagram, 50000);
      plainDatagram.setSendBufferSize(100000);
      plainDatagram.setReceiveBufferSize(50000);
      assertEquals(plainDatagram.getSendBufferSize() + " " + plainDatagram.getReceiveBufferSize(), datagram.getSendBufferSize() + " " + datagram.getReceiveBufferSize());
    }
  }

  @Test
  void csvEngineHandsOnALastRowThatEndsWithoutALineBreak() throws Exception {
    List<Object> pushed = new ArrayList<Object>();
    Object[] values = new Object[1];
    // The context's record keeps the values last set; each push hands them on.
    GardeZa.ConnectionSettings4 record = (GardeZa.ConnectionSettings4) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {GardeZa.ConnectionSettings4.class}, (p, m, a) -> m.isDefault() ? InvocationHandler.invokeDefault(p, m, a)
            : m.getName().equals("setRawValues") ? values[0] = a[0] : null);
    GardeZa.TableAccessor context = (GardeZa.TableAccessor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {GardeZa.TableAccessor.class}, (p, m, a) -> m.isDefault() ? InvocationHandler.invokeDefault(p, m, a)
            : m.getName().equals("getInputItem") ? record : m.getName().equals("push") && a == null ? pushed.add(values[0]) : null);
    new GardeZa.CsvHandler(context).parse("k,v\na,1\nb,2");
    assertEquals(List.of(List.of("a", "1"), List.of("b", "2")), pushed);
  }

  // A StartByte inside the 64 MB read ahead before the block upload: 62 MB of a 64 MB + 128 KB file leaves 2 MB + 128 KB to send.
  @Test
  void csvEngineResumesALargeBlobUploadFromAStartByteInsideWhatItReadAhead(@TempDir Path dir) throws Exception {
    byte[] data = new byte[64 * 1024 * 1024 + 131072];
    new java.util.Random(1).nextBytes(data);
    assertArrayEquals(Arrays.copyOfRange(data, 62 * 1024 * 1024, data.length), blocksPutOnResume(Files.write(dir.resolve("b.bin"), data), 62 * 1024 * 1024));
  }

  // A StartByte past the read ahead: the 64 KB read that started the block upload comes before the bytes still unread.
  @Test
  void csvEngineResumesALargeBlobUploadFromAStartBytePastWhatItReadAhead(@TempDir Path dir) throws Exception {
    byte[] data = new byte[68 * 1024 * 1024 + 131072];
    new java.util.Random(1).nextBytes(data);
    assertArrayEquals(Arrays.copyOfRange(data, 68 * 1024 * 1024, data.length), blocksPutOnResume(Files.write(dir.resolve("b.bin"), data), 68 * 1024 * 1024));
  }

  /** Uploads the file as a block blob resumed at startByte to a local stand-in server and returns the bodies of its Put Block requests, in order. */
  private static byte[] blocksPutOnResume(Path file, long startByte) throws Exception {
    ByteArrayOutputStream blocks = new ByteArrayOutputStream();
    try (ServerSocket server = new ServerSocket(0)) {
      Thread serve = new Thread(() -> serveBlocks(server, blocks));
      serve.setDaemon(true);
      serve.start();
      GardeZa.BlobStorageClient blob = new GardeZa.BlobStorageClient(null, new Object());
      blob.setAccount("acct");
      blob.setAccessKey(Base64.getEncoder().encodeToString(new byte[32]));
      blob.setContainerName("cont");
      blob.config("URL=http://127.0.0.1:" + server.getLocalPort());
      blob.config("StartByte=" + startByte);
      blob.config("UsePlatformHTTPClient=true"); // the JDK's client, on one kept-alive connection
      blob.setLocalFile(file.toString());
      blob.putBlob("b");
    }
    return blocks.toByteArray();
  }

  private static void serveBlocks(ServerSocket server, ByteArrayOutputStream blocks) {
    try (Socket s = server.accept(); DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
      while (true) {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
          int c = in.read();
          if (c < 0) {
            return;
          }
          head.append((char) c);
        }
        Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
        byte[] body = new byte[length.find() ? Integer.parseInt(length.group(1)) : 0];
        in.readFully(body);
        if (head.indexOf("comp=block&") > 0) {
          blocks.write(body);
        }
        s.getOutputStream().write("HTTP/1.1 201 Created\r\nContent-Length: 0\r\n\r\n".getBytes());
      }
    } catch (java.io.IOException closed) {
    }
  }

  @Test
  void csvEngineCloudSessionIsIdleAgainAfterAnUnsupportedProviderFails() {
    GardeZa.CloudTransferSession session = new GardeZa.CloudTransferSession(null, new Object());
    session.setProvider(99);
    // Each call fails for the provider (680), not with "busy" (683) after the first.
    assertEquals(680, assertThrows(GardeZa.ApiException.class, session::queueListDirectory).getCode());
    assertEquals(680, assertThrows(GardeZa.ApiException.class, session::queueListDirectory).getCode());
  }

  @Test
  void csvEngineReadsTheGzipFileNameBeforeTheComment() throws Exception {
    // RFC 1952: after the ten fixed bytes, FNAME (flag 8) comes before FCOMMENT (flag 16), each ending in a zero byte.
    ByteArrayOutputStream gz = new ByteArrayOutputStream();
    gz.write(new byte[] {31, (byte) 139, 8, 8 | 16, 0, 0, 0, 0, 0, 3});
    gz.write("rows.csv\0a comment\0".getBytes());
    GardeZa.GzipHeaderInputStream in = new GardeZa.GzipHeaderInputStream(new java.io.ByteArrayInputStream(gz.toByteArray()));
    in.readHeader(null);
    java.lang.reflect.Method name = GardeZa.GzipHeaderInputStream.class.getDeclaredMethod("getFileName");
    java.lang.reflect.Method comment = GardeZa.GzipHeaderInputStream.class.getDeclaredMethod("getComment");
    name.setAccessible(true);
    comment.setAccessible(true);
    assertEquals("rows.csv", name.invoke(in));
    assertEquals("a comment", comment.invoke(in));
  }

  @Test
  void csvEngineMd5DigestComputesMd5AsTheJdkDoes() throws Exception {
    byte[] input = "nw_redis row 1".getBytes();
    assertArrayEquals(MessageDigest.getInstance("MD5").digest(input), new GardeZa.Md5Digest3().digest(input));
  }

  @Test
  void csvEngineOAuthSignsASecondUrlWithItsOwnSignature() throws Exception {
    GardeZa.OAuthClient2 client = new GardeZa.OAuthClient2(null);
    client.setClientId("ck");
    client.setClientSecret("cs");
    client.setToken("tk");
    client.setTokenSecret("ts");
    client.buildSignedUrl("GET", "http://example.org/a");
    String header = client.buildSignedUrl("GET", "http://example.org/b");
    Map<String, String> sent = new TreeMap<>();
    Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
    while (m.find()) {
      sent.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
    }
    String signature = sent.remove("oauth_signature");
    StringBuilder params = new StringBuilder();
    for (Map.Entry<String, String> e : sent.entrySet()) {
      params.append(params.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
    }
    String base = "GET&" + URLEncoder.encode("http://example.org/b", "UTF-8") + "&" + URLEncoder.encode(params.toString(), "UTF-8");
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec("cs&ts".getBytes("UTF-8"), "HmacSHA1"));
    assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))), signature);
  }

  @Test
  void csvEngineCountsMinAmongTheAggregatesAsItDoesMax() {
    // The built-in MIN is what a lookup finds when no executor registered its own.
    GardeZa.FunctionRegistry2 functions = new GardeZa.FunctionRegistry2();
    assertEquals(List.of(true, true), List.of(functions.isAggregate("nw_redis", "MAX"), functions.isAggregate("nw_redis", "MIN")));
  }

  @Test
  void csvEngineRestrictAuthorizesARequestThatHasNoQueryString() throws Exception {
    javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {javax.servlet.http.HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
          case "getUserPrincipal" -> (java.security.Principal) () -> "alice";
          case "getMethod" -> "GET";
          case "getParameterMap" -> Map.of();
          case "getRequestURL" -> new StringBuffer("http://localhost/page.rsb");
          case "getRequestURI" -> "/page.rsb";
          case "getContextPath" -> "";
          default -> null;
        });
    GardeZa.RequestContext2.set(null, request, null);
    try {
      assertEquals(true, new GardeZa.RestrictKeyword("alice", null, "page.rsb").isAuthorized2(new GardeZa.RequestContext()));
    } finally {
      GardeZa.RequestContext2.clear();
    }
  }

  @Test
  void csvEngineFilterSqlWritesABooleanColumnsParameterAsOneOrZero() throws Exception {
    GardeZa.AbstractFieldNode select = (GardeZa.AbstractFieldNode) GardeZa.SqlText.parse("SELECT * FROM t WHERE b = ?").getSelect();
    ((GardeZa.CellReference) ((GardeZa.ComparisonExpression) select.getFilter()).getRightOperand())
        .setValue(new GardeZa.TypedValue(GardeZa.DataType.BOOLEAN, "true"));
    GardeZa.ColumnMetaDataList meta = new GardeZa.ColumnMetaDataList(new GardeZa.Column[] {new GardeZa.Column("b", java.sql.Types.BOOLEAN)});
    String filter = new GardeZa.QueryTextBuilder().getFilterSql(select, meta);
    assertEquals(true, filter.endsWith(" = 1)"), filter);
  }
  @Test
  void csvEngineXmlParserKeepsThePathOfTheSelectedElement() throws Exception {
    // ResolveXPathOnSet (on by default) stores the element's own path, which selects it again.
    GardeZa.XmlParser parser = new GardeZa.XmlParser(null, new Object());
    parser.setBuildDom(true);
    parser.parseString("<a xmlns='urn:x' xmlns:q='urn:q'><b/><q:c><d>1</d></q:c></a>");
    parser.requireXPath("/a/q:c/d");
    assertEquals("/a/q:c/d", parser.getCurrentXPath());
  }
  @Test
  void redisEngineAesGcmGeneratesItsKeyAndEncryptsAsTheJdkDoes() throws Exception {
    // The iv slot holds the AES key that generateIv makes, and the key slot the 12-byte nonce.
    LanneTro.AesGcmCipher gcm = new LanneTro.AesGcmCipher();
    byte[] nonce = new byte[12];
    Arrays.fill(nonce, (byte) 3);
    gcm.setKey(nonce);
    gcm.generateIv();
    byte[] data = "nw_redis row 1".getBytes();
    LanneTro.BinaryValue2 encryptor = (LanneTro.BinaryValue2) gcm.createEncryptor();
    ByteArrayOutputStream sealed = new ByteArrayOutputStream();
    sealed.write(encryptor.process(data, 0, data.length));
    sealed.write(encryptor.getBytes());
    javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
    jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(gcm.getIv(), "AES"), new javax.crypto.spec.GCMParameterSpec(96, nonce));
    assertArrayEquals(jdk.doFinal(data), sealed.toByteArray());
  }
  @Test
  void redisEngineFinishesAnIndefiniteLengthExplicitTagWhenTheRestOfItsInputComes() throws Exception {
    Class<?> tagged = Class.forName("LanneTro.ChainedTransform");
    java.lang.reflect.Constructor<?> make = tagged.getDeclaredConstructor();
    java.lang.reflect.Method decode = tagged.getMethod("decode", byte[].class, int.class);
    make.setAccessible(true);
    decode.setAccessible(true);
    Object wrapper = make.newInstance();
    // [0] of indefinite length around a NULL, then its end-of-contents; the first buffer ends inside the NULL.
    byte[] ber = {(byte) 0xA0, (byte) 0x80, 5, 0, 0, 0};
    int pos = (int) decode.invoke(wrapper, Arrays.copyOf(ber, 3), 0);
    assertEquals(ber.length, (int) decode.invoke(wrapper, ber, pos));
  }

  @Test
  void redisEngineStoresTheCellValueThatSetValueIsGiven() throws Exception {
    Class<?> table = Class.forName("LanneTro.ColumnarResultSet");
    java.lang.reflect.Constructor<?> make = table.getDeclaredConstructor(String.class, LanneTro.ChannelHandler[].class, LanneTro.MetadataRow.class);
    java.lang.reflect.Method set = table.getMethod("setValue", int.class, int.class, String.class);
    java.lang.reflect.Method get = table.getMethod("getString", int.class, int.class);
    make.setAccessible(true);
    set.setAccessible(true);
    get.setAccessible(true);
    LanneTro.MetadataRow row = new LanneTro.InMemoryDataItem();
    row.addProperty("Value", "old");
    Object result = make.newInstance("nw_redis", new LanneTro.ChannelHandler[] {new LanneTro.ChannelHandler("nw_redis", "Value", 33, 255, 253, 0, 0)}, row);
    set.invoke(result, 0, 0, "new");
    assertEquals("new", get.invoke(result, 0, 0));
  }
}
