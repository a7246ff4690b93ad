import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVtoRedisTest {
  @Test
  void tooFewArgumentsStopWithUsage() {
    Exception e = assertThrows(Exception.class, () -> CSVtoRedis.main(new String[] {"csv", "127.0.0.1"}));
    assertTrue(e.getMessage().startsWith("Usage: java -jar CSVtoRedis.jar"));
  }

  @Test
  void importStopsAtTheCsvDriversLicenceCheck(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("nw_redis.csv"), "RedisKey,Value,ValueIndex,RedisType\nk1,v1,f1,hash\n");
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> CSVtoRedis.importCSVtoRedis(dir.toString(), "127.0.0.1", "6379", null, new String[] {null, null}));
    assertTrue(e.getMessage().startsWith("Could not find a valid license"), e.getMessage());
  }

  @Test
  void csvConnectionTakesTheDocumentedDefaults(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("a.csv"), "x\n1\n");
    try (java.sql.Connection c = new cdata.jdbc.csv.CSVDriver().connect("jdbc:csv:DataSource=" + dir, new java.util.Properties())) {
      Exception e = assertThrows(Exception.class, () -> c.createStatement().executeQuery("SELECT * FROM a"));
      assertTrue(e.getMessage().startsWith("Could not find a valid license"), e.getMessage());
    }
  }
}
