package LanneTro;

/**
 * The connection's log: hands each entry at or below its verbosity to the shared log writer of
 * the path.
 */
public class FileLogSink implements Session {

   private final String path;
   private final int verbosity;

   public FileLogSink(String path, int verbosity) {
      this.path = path;
      this.verbosity = verbosity;
   }

   /** Gives back this sink's open of the shared log writer. */
   public void close() {
      LoggerRegistry.release(path);
   }

   /** The name, when given, leads the message in brackets. */
   private void write(int level, String name, String message) {
      if (level <= verbosity)
         LoggerRegistry.getLogger(path).log(level, StringUtil.isNullOrEmpty(name) ? message : "[" + name + "] " + message);
   }

   @Override
   public void onText(int eventId, String name, String value) {
      write(eventId, name, value);
   }

   /** The value is a pattern whose {0}, {1} ... take the values. */
   @Override
   public void onMultiValue(int eventId, String name, String value, String[] values) {
      write(eventId, name, StringUtil.format(value, values));
   }

   @Override
   public void onBinary(int eventId, String name, byte[] data) {
      write(eventId, name, StringUtil.bytesToString(data));
   }
}
