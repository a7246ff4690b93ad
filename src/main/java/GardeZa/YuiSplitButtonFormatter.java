/*
 * Renders a YUI button widget. The output first holds resource include tags for the menu and
 * button CSS and scripts. Then comes a script that builds the button once the DOM is ready,
 * followed by the holder div the button is placed into. The parameters are the id (required), then
 * label, callback and href. Giving an href makes a link button, otherwise a submit button is made.
 * The `values` argument is not read.
 */
package GardeZa;

/**
 * Renders a YUI button element.
 */
public class YuiSplitButtonFormatter implements Formatter2 {

  @Override
  public String getDescription() {
    return "<rsb:info title='[rss:attr | yuibutton(id[, label][, callback][, href])]'"
    + " desc='Creates a button UI element.'>"
    + "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />"
    + "<input name='id' desc='Unique Id for the button element.' "
    + "required='true' default=''/>"
    + "<input name='label' desc='The optional label of the button.' default=''/>"
    + "<input name='callback' desc='The optional name of a JavaScript function to call "
    + "on click.' default=''/>"
    + "<input name='href' desc='The optional destination of the button click event. "
    + "If not specified a submit button is created.' default=''/>"
    + "<output desc='YUI button element.'/>" + "</rsb:info>";
  }

  @Override
  public String formatValues(String[] values, String[] parameters) throws ApiException2 {
    String output = "";
    String title = "";
    String post = "";
    String cid = "";
    String gid = "";
    String cs = "";


    // An empty parameter array is rejected; only the id is mandatory.
    if (parameters.length < 1) {
      throw new ApiException2(StringUtil.typeName(this), "YuiSplitButton Formatter requires an "
      + "Id parameter.");
    }

    if (parameters.length > 0) {
      cid = parameters[0];
    }

    if (parameters.length > 1) {
      title = parameters[1];
    }

    // Four or more parameters make a link to `parameters[3]`. For example, ["save", "Save"] gives
    // a submit button whose value is "savevalue".
    if (parameters.length > 3) {
      gid = "link";
      cs = parameters[3];
    } else {
      gid = "submit";
    }

    if (parameters.length > 2) {
      post = parameters[2];
    }

    // build the includes
    output += ResourceTags.include("/build/menu/assets/skins/sam/menu.css,/build/button/assets/skins/sam/button.css",
    "css");

    output += ResourceTags.include("/build/yahoo-dom-event/yahoo-dom-event.js,/build/container/container_core-min.js,"
    + "/build/menu/menu-min.js,/build/element/element-min.js,/build/button/button-min.js",
    "javascript");
    // All include tags are collected in `output`, which is placed before the generated HTML.
    output += ResourceTags.include("clearBody", "clearBody");

    // create the html elements
    StringBuffer html = new StringBuffer();

    // The markup opens with a closing div tag, ahead of the script.
    html.append("</div>\r\n");
    html.append("<script>\r\n");
    html.append("    YAHOO.util.Event.onDOMReady(function(){\r\n");
    html.append("        var " + cid + "Button = new YAHOO.widget.Button({\r\n");
    html.append("            type: '" + gid + "',\r\n");
    // Backslashes are escaped before single quotes, so the added escape backslashes are not
    // doubled. For example, It's becomes It\'s inside the JavaScript string. Id, href and callback
    // are inserted as given.
    html.append("            label: '" + title.replace("\\", "\\\\").replace("'", "\\'") + "',\r\n");
    html.append("            id: '" + cid + "',\r\n");
    html.append("            name: '" + cid + "',\r\n");
    // `gid` is only ever "link" or "submit" here.
    if (gid.toLowerCase().equals("link")) {
      html.append(" href: '" + cs + "',\r\n");
    } else {
      html.append(" value: '" + cid + "value',\r\n");
    }
    // The container id must match the holder div written after the script. The widget is built
    // only on DOM ready, by which time that div exists.
    html.append("container: '" + cid + "Holder'\r\n");
    html.append("});\r\n");
    if (!StringUtil.isNullOrEmpty(post)) {
      // The callback is inserted as a JavaScript expression, such as a function name, and is bound
      // only when non-empty.
      html.append(cid + "Button.on('click', " + post + ");\r\n");
    }

    html.append("});\r\n");
    html.append("</script>\r\n");
    html.append("<div id='" + cid + "Holder'></div>\r\n");

    return output + html.toString();
  }
}
