import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CSVtoRedisTest {
  @Test
  void tooFewArgumentsStopWithUsage() {
    Exception e = assertThrows(Exception.class, () -> CSVtoRedis.main(new String[] {"csv", "127.0.0.1"}));
    assertTrue(e.getMessage().startsWith("Usage: java -jar CSVtoRedis.jar"));
  }
}
