/*
 * Builds a new server object for a protocol name, compared case-insensitively against the MYSQL
 * and TDS names. Each server gets a new MySqlRemotingDsFactory registered under the given name,
 * and any other protocol raises an error.
 */
package GardeZa;

class ProtocolFactory extends ResourceFactory {

  /**
   * These are public, mutable statics, so changing them changes which protocol strings lookup
   * accepts.
   */
  public static String mysqlName = "MYSQL";
  public static String tdsName = "TDS";

  public ProtocolFactory() {
  }

  @Override
  public NativeConnection lookup(
    String name,
    String protocol,
    BlockCipher cipher) throws ApiException2 {
    if (protocol.equalsIgnoreCase(mysqlName)) {

      MySqlRemotingServer mys2
          = new MySqlRemotingServer(cipher);
      // Each server gets the data source factory registered under name.
      mys2.setUserCredentials(name, new MySqlRemotingDsFactory());
      return mys2;

    } else if (protocol.equalsIgnoreCase(tdsName)) {
      // The TDS server registers the factory through registerDriver rather than
      // setUserCredentials.
      Server tds = new Server(cipher);
      tds.registerDriver(name, new MySqlRemotingDsFactory());
      return tds;

    } else
      throw ErrorText.error(
        "",
        ErrorText.message(
          "The {0} protocol is not supported in this version of {1}.",
          new Object[]{protocol, protocol + " Remoting JDBC"}),
        new Object[0]);
  }

}
