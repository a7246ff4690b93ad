package GardeZa;

/**
 * The end of a result set sent to a MySQL client: the warning count and the server status flags.
 */
public class EofPacket {
   private int warnings;
   private int status;

   public EofPacket(int warnings, int status) {
      this.warnings = warnings;
      this.status = status;
   }

   public int getWarnings() {
      return this.warnings;
   }

   public int getStatus() {
      return this.status;
   }
}
