package GardeZa;

import java.util.Vector;

/**
 * State a connection shares with its frames: the headers to send (a Vector of name/value pairs)
 * and the header table used to encode and decode header blocks.
 */
class ConnectionSettings2 {

  public Vector headerList = new Vector();

  public StaticHeaderTable headerTable = new StaticHeaderTable();
}
