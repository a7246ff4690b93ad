package GardeZa;

/**
 * The success reply sent to a MySQL client: the rows affected, the last insert id, the server
 * status flags and an information message; the server reports no warnings.
 */
public class OkPacket {
   private int affectedRows;
   private int lastInsertId;
   private int status;
   private int warnings = 0;
   private String message;

   public OkPacket() {
      this(0, 0, 0, "");
   }

   public OkPacket(int affectedRows, int lastInsertId, int status, String message) {
      this.affectedRows = affectedRows;
      this.lastInsertId = lastInsertId;
      this.status = status;
      this.message = message;
   }

   public int getAffectedRows() {
      return this.affectedRows;
   }

   public int getLastInsertId() {
      return this.lastInsertId;
   }

   public int getStatus() {
      return this.status;
   }

   public int getWarnings() {
      return this.warnings;
   }

   public String getMessage() {
      return this.message;
   }
}
