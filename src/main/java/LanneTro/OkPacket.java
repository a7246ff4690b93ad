package LanneTro;

/**
 * The success reply sent to a MySQL client: the rows affected, the last insert id, the server
 * status flags and an information message.
 */
public class OkPacket {
   private int affectedRows;
   private int insertId;
   private int serverStatus;
   private String message;

   public OkPacket() {
      this(0, 0, 0, "");
   }

   public OkPacket(int affectedRows, int insertId, int serverStatus, String message) {
      this.affectedRows = affectedRows;
      this.insertId = insertId;
      this.serverStatus = serverStatus;
      this.message = message;
   }

   public int getAffectedRows() {
      return this.affectedRows;
   }

   public int getInsertId() {
      return this.insertId;
   }

   public int getServerStatus() {
      return this.serverStatus;
   }

   public String getMessage() {
      return this.message;
   }
}
