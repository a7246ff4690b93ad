/*
 * Produces opening XML tags as plain strings. buildConnectorTag gets a ConnectorCatalog through
 * the request's JarTypeFinder and writes the jar's ConnectorInfo fields as escaped attributes.
 * buildOperationTag writes one operation's names. Neither tag is closed here, so callers must
 * append the child elements and closing tags. The lookup objects are kept in static fields that
 * each connector call overwrites.
 */
package GardeZa;

import java.io.IOException;

public class ConnectorXmlBuilder {
  /**
   * Written by each buildConnectorTag call and read only inside that same call.
   */
  private static ConnectorCatalog catalog = null;
  private static JarTypeFinder connection = null;

  /**
   * Builds the connector tag from the connector info found for the given jar.
   *
   * @param context
   * @param jarName
   * @return String
   */
  public static String buildConnectorTag(RequestContext context, String jarName) throws IOException, ApiException2 {
    connection = (JarTypeFinder) context.getTypeFinder();

    catalog = (ConnectorCatalog) connection.findCatalog(jarName);
    ConnectorInfo conInfo = catalog.getConnectorInfo(jarName);
    String xml = "<rsb:connector xmlns:rsb=\"http://www.rssbus.com/ns?RsbOps/v2/\"";
    xml += " company=\"" + StringUtil3.escapeXml(conInfo.company) + "\"";
    xml += " configuration=\"" + StringUtil3.escapeXml(conInfo.configuration) + "\"";
    xml += " copyright=\"" + StringUtil3.escapeXml(conInfo.copyright) + "\"";
    xml += " description=\"" + StringUtil3.escapeXml(conInfo.description) + "\"";
    xml += " product=\"" + StringUtil3.escapeXml(conInfo.product) + "\"";
    xml += " title=\"" + StringUtil3.escapeXml(conInfo.title) + "\"";
    xml += " version=\"" + StringUtil3.escapeXml(conInfo.version) + "\"";
    xml += " platforms=\"" + StringUtil3.escapeXml(conInfo.platforms) + "\"";
    // Only a backslash after position 0 counts as a path, and only the part after the last
    // backslash is written. For example, "libs\\foo.jar" gives jar "foo.jar" and, when platforms
    // contains "NET", library "foo.dll".
    if (conInfo.jar.indexOf("\\") > 0) {
      xml += " jar=\"" + StringUtil3.escapeXml(conInfo.jar.substring(conInfo.jar.lastIndexOf("\\") + 1)) + "\"";
      if ((conInfo.platforms != null) && (conInfo.platforms.indexOf("NET") >= 0)) {
        // The name after the last backslash must contain ".jar"; otherwise lastIndexOf gives -1
        // and substring throws.
        xml += " library=\"" + StringUtil3.escapeXml(conInfo.jar.substring(conInfo.jar.lastIndexOf("\\") + 1, conInfo.jar.lastIndexOf(".jar")) + ".dll") + "\"";
      }
    }else{
      xml += " jar=\"" + StringUtil3.escapeXml(conInfo.jar) + "\"";
      if ((conInfo.platforms != null) && (conInfo.platforms.indexOf("NET") >= 0)) {
        xml += " library=\"" + StringUtil3.escapeXml(conInfo.jar.substring(0, conInfo.jar.lastIndexOf(".jar")) + ".dll") + "\"";
      }
    }
    xml += " keywords=\"" + StringUtil3.escapeXml(conInfo.keywords) + "\"";
    // url is the only attribute with a null check here; a null url becomes an empty value.
    xml += " url=\"" + (conInfo.url == null ? "" : StringUtil3.escapeXml(conInfo.url)) + "\"";
    xml += ">\n";
    return xml;
  }

  /**
   * Builds an operation tag
   *
   * @param name
   * @param type
   * @param modName
   * @return String
   */
  public static String buildOperationTag(String name, String type, String modName) {
    String xml = "<rsb:operation name=\"" + StringUtil3.escapeXml(name) + "\"";
    xml += " shortname=\"" + StringUtil3.escapeXml(type) + "\"";
    // Lower-casing happens after escaping, so modname always comes out in lower case.
    xml += " modname=\"" + StringUtil3.escapeXml(modName).toLowerCase() + "\"";
    xml += ">\n";
    return xml;
  }
}
