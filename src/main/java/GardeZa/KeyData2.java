package GardeZa;

/**
 * The value of a routing ENVCHANGE (type 20): the protocol byte, the port and the alternate
 * server name.
 */
public final class KeyData2 {
   public final byte protocol;
   public final int port;
   public final String server;

   public KeyData2(byte protocol, int port, String server) {
      this.protocol = protocol;
      this.port = port;
      this.server = server;
   }
}
