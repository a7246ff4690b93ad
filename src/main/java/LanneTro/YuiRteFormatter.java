package LanneTro;

/**
 * Renders a YUI rich text editor over a text area that holds the attribute value.
 */
public class YuiRteFormatter implements Function4 {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | yuirte(id[, width][, height])]'"
			+ " desc='Creates a rich text editor UI element.'>"
			+ "<ns prefix=HTML             name=http://www.formatters.example/formatters/html />"
			+ "<input name='id' desc='Unique Id for the editor element.' "
			+ "required='true' default=''/>"
			+ "<input name='width' desc='The optional width of the editor.' default='500px'/>"
			+ "<input name='height' desc='The optional height of the editor.' default='300px'/>"
			+ "<output desc='YUI rich text editor element.'/>" + "</rsb:info>";
	}

	@Override
	public String evaluate4(String[] values, String[] arguments) throws FunctionException {
		String output = "";
		String cid = "";
		String width = "500px";
		String height = "300px";
		String text = "";

		if (arguments.length < 1) {
			throw new FunctionException(StringUtil.nameOf(this), "YuiRte Formatter requires an "
				+ "Id parameter.");
		}

		cid = arguments[0];

		if (arguments.length > 1 && !StringUtil.isNullOrEmpty(arguments[1])) {
			width = arguments[1];
		}

		if (arguments.length > 2 && !StringUtil.isNullOrEmpty(arguments[2])) {
			height = arguments[2];
		}

		// The attribute value is the editor's starting content.
		if (values != null && values.length > 0 && values[0] != null) {
			text = values[0];
		}

		// build the includes
		output += ResourceIncludes.include("/build/assets/skins/sam/skin.css", "css");

		output += ResourceIncludes.include("/build/yahoo-dom-event/yahoo-dom-event.js,/build/element/element-min.js,"
			+ "/build/container/container_core-min.js,/build/menu/menu-min.js,/build/button/button-min.js,"
			+ "/build/editor/editor-min.js",
			"javascript");
		output += ResourceIncludes.include("clearBody", "clearBody");

		// create the html elements
		StringBuffer html = new StringBuffer();

		html.append("<textarea id='" + cid + "' name='" + cid + "'>"
			+ StringUtil.xmlEncode(text, false) + "</textarea>\r\n");
		html.append("<script>\r\n");
		html.append("    YAHOO.util.Event.onDOMReady(function(){\r\n");
		html.append("        var " + cid + "Editor = new YAHOO.widget.Editor('" + cid + "', {\r\n");
		html.append("            height: '" + height + "',\r\n");
		html.append("            width: '" + width + "',\r\n");
		html.append("            handleSubmit: true\r\n");
		html.append("        });\r\n");
		html.append("        " + cid + "Editor.render();\r\n");
		html.append("    });\r\n");
		html.append("</script>\r\n");

		return output + html.toString();
	}
}
