package GardeZa;

/**
 * The INFO token (0xAB) of a TDS token stream: laid out as the ERROR token, the message number,
 * state and class, the message, the server and procedure names and the line number.
 */
public final class InfoToken extends ByteTagBase {
   public final int number;
   public final byte state;
   public final byte severity;
   public final String message;
   public final String serverName;
   public final String procName;
   public final long lineNumber;

   public InfoToken(int number, byte state, byte severity, String message, String serverName, String procName, long lineNumber) {
      super((byte)0xAB);
      this.number = number;
      this.state = state;
      this.severity = severity;
      this.message = message;
      this.serverName = serverName;
      this.procName = procName;
      this.lineNumber = lineNumber;
   }
}
