package GardeZa;

/**
 * Receives what a connection server hands on for one of its connections, named by its handle: a
 * message, or a packet with the remote host, address and e-mail it came from. The connection
 * server's files call this type ParamSet, a name the prepared statement's parameter set holds.
 */
public interface ConnectionDataSink {
  void setParam(String handle, String message);

  void setParamBlock(String handle, byte[] packet, String remoteHost, String remoteAddr, String remoteEmail, boolean[] silent);
}
