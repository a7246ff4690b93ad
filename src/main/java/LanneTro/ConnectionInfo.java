package LanneTro;

/**
 * The settings a TDS daemon reports to its clients: the program name sent in the login
 * acknowledgement.
 */
public class ConnectionInfo {
  public String programName = "";
}
