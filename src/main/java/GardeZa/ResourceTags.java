package GardeZa;

/**
 * Builds the HTML that includes the stylesheets and scripts a UI formatter needs before its own
 * markup.
 */
public class ResourceTags {

  /** The jQuery library, as the phone page links it. */
  private static final String JQUERY_URL = "http://code.jquery.com/jquery-1.4.4.min.js";

  /**
   * Returns the include tags for the given resources. For "css" and "javascript" the resources
   * are a comma-separated list of paths, each given a stylesheet link or a script element of its
   * own, in order. "jquery" includes the jQuery library, and "clearBody" a style that turns off
   * the margin and padding of the body element, on which the YUI widgets depend to place their
   * elements.
   *
   * @param resources the comma-separated paths, or the name of the include
   * @param type css, javascript, jquery or clearBody
   * @return the HTML of the includes
   */
  public static String include(String resources, String type) throws ApiException2 {
    StringBuffer sb = new StringBuffer();
    if (type.equals("css") || type.equals("javascript")) {
      String[] paths = resources.split(",");
      for (int i = 0; i < paths.length; i++) {
        String path = paths[i].trim();
        if (path.length() == 0) {
          continue;
        }
        if (type.equals("css")) {
          sb.append("<link rel='stylesheet' type='text/css' href='" + path + "'/>\r\n");
        } else {
          sb.append("<script type='text/javascript' src='" + path + "'></script>\r\n");
        }
      }
    } else if (type.equals("jquery")) {
      sb.append("<script type='text/javascript' src='" + JQUERY_URL + "'></script>\r\n");
    } else if (type.equals("clearBody")) {
      sb.append("<style type='text/css'>\r\n");
      sb.append("body { margin:0; padding:0; }\r\n");
      sb.append("</style>\r\n");
    } else {
      throw new ApiException2("rsb:include", "Unknown include type " + type + ".");
    }
    return sb.toString();
  }
}
