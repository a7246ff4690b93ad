package GardeZa;

/**
 * The ERROR token (0xAA) of a TDS token stream: the error number, state and class, the message,
 * the server and procedure names and the line number.
 */
public final class ErrorToken extends ByteTagBase {
   public final int number;
   public final byte state;
   public final byte severity;
   public final String message;
   public final String serverName;
   public final String procName;
   public final int lineNumber;

   public ErrorToken(int number, byte state, byte severity, String message, String serverName, String procName, int lineNumber) {
      super((byte)0xAA);
      this.number = number;
      this.state = state;
      this.severity = severity;
      this.message = message;
      this.serverName = serverName;
      this.procName = procName;
      this.lineNumber = lineNumber;
   }
}
