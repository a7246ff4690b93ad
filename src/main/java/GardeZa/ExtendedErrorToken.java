package GardeZa;

/**
 * The EED token (0xE5) of a version 5 token stream: its length, the message number, state and
 * class, the SQL state, the status and transaction state, the message, the server and procedure
 * names and the line number.
 */
public final class ExtendedErrorToken extends ByteTagBase {
   public final int length;
   public final long number;
   public final int state;
   public final int severity;
   public final String sqlState;
   public final int status;
   public final int transactionState;
   public final String message;
   public final String serverName;
   public final String procName;
   public final int lineNumber;

   public ExtendedErrorToken(int length, long number, int state, int severity, String sqlState, int status,
         int transactionState, String message, String serverName, String procName, int lineNumber) {
      super((byte)0xE5);
      this.length = length;
      this.number = number;
      this.state = state;
      this.severity = severity;
      this.sqlState = sqlState;
      this.status = status;
      this.transactionState = transactionState;
      this.message = message;
      this.serverName = serverName;
      this.procName = procName;
      this.lineNumber = lineNumber;
   }
}
