/*
 * Fixed and formatted error texts for packet checks. For example, invalidPacketSizeMessage(8, 4)
 * quotes both sizes.
 */
package LanneTro;

/** 
*Protocol messages descriptors
*/
public class ProtocolMessages
{
  public static String expectSynMessage = "Expects SYN packet.";


  public static String invalidPacketSizeMessage(int packetSizeExpected, int packetSizeCurrent)
  {

    return "Invalid packet size, expects '" + packetSizeExpected+ "' but it's '" + packetSizeCurrent+ "'.";
  }

}
