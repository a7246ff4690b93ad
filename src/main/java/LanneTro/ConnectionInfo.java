package LanneTro;

/**
 * The settings a TDS daemon reports to its clients: the program name sent in the login
 * acknowledgement.
 */
public class ConnectionInfo {
  public String programName = "";
  /** The server version sent in the login acknowledgement and the pre-login response. */
  public int version = 1074147850;
  /** The sub-build number sent in the pre-login response. */
  public short flags = 0;
}
