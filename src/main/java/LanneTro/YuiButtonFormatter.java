package LanneTro;

/**
 * Creates a YUI button.
 * <P>
 * [^yuibutton(id[, label][, callback][, href])^]
 * <P>
 * Creates a link button when an href is given, otherwise a submit button.
 * <P>
 * id - Unique Id for the button element.
 * <P>
 * label - Optional label of the button.
 * <P>
 * callback - Optional name of a JavaScript function to call on click.
 * <P>
 * href - Optional destination of the button click event.
 * 
 */
public class YuiButtonFormatter implements FunctionDescriptor {

	/**
	 * Returns the description of this function.
	 * 
	 * @return the description
	 */
	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | yuibutton(id[, label][, callback][, href])]' " +
			"desc='Creates a button UI element.'>" +
			"<ns prefix=HTML             name=http://www.formatters.example/formatters/html />" +
			"<input name='id' desc='Unique Id for the button element.' required='true' default=''/>" +
			"<input name='label' desc='The optional label of the button.' default=''/>" +
			"<input name='callback' desc='The optional name of a JavaScript function to call on click.' default=''/>" + "<input name='href' desc='The optional destination of the button click event. If not specified a submit button is created.' default=''/>"
			+ "<output desc='YUI button element.'/>" +
			"</rsb:info>";
	}

	/**
	 * Returns the HTML and script for the button.
	 * 
	 * @param aliases
	 *            The alias names in the same index as the arguments.
	 * @param arguments
	 *            The current values for each argument.
	 * @return The evaluated result, as a <code>String</code>.
	 */
	@Override
	public String evaluate4(String[] aliases, String[] arguments) throws FunctionException {
		String scriptText = "", htmlText = "", id = "", type = "submit", ref = "", callback = "";
		// At least the id argument is required.
		if (arguments.length < 1) throw new FunctionException(StringUtil.nameOf(this), "YuiSplitButton Formatter requires an Id parameter.");
		if (arguments.length > 0) id = arguments[0];
		if (arguments.length > 1) htmlText = arguments[1];
		// Any fourth argument, even an empty one, turns this into a link button.
		if (arguments.length > 3) {
			type = "link";
			ref = arguments[3];
		}
		if (arguments.length > 2) callback = arguments[2];
		// Include the YUI stylesheets and scripts
		String style = scriptText + ResourceIncludes.include("/build/menu/assets/skins/sam/menu.css," +
			"/build/button/assets/skins/sam/button.css", "css");
		style = style + ResourceIncludes.include("/build/yahoo-dom-event/yahoo-dom-event.js," +
			"/build/container/container_core-min.js," +
			"/build/menu/menu-min.js," +
			"/build/element/element-min.js," +
			"/build/button/button-min.js", "javascript");
		style = style + ResourceIncludes.include("clearBody", "clearBody");
		StringBuffer button = new StringBuffer();
		button.append("</div>\r\n");
		button.append("<script>\r\n");
		// when the dom is ready
		button.append("    YAHOO.util.Event.onDOMReady(function(){\r\n");
		// create the button
		button.append("        var " + id + "Button = new YAHOO.widget.Button({\r\n");
		// input type of the button
		button.append("            type: '" + type + "',\r\n");
		// string that will show up on the button
		button.append("            label: '" + htmlText.replace("\\", "\\\\").replace("'", "\\'") + "',\r\n");
		// the id of the button in the markup
		button.append("            id: '" + id + "',\r\n");
		// The name is the same as the id.
		button.append("            name: '" + id + "',\r\n");
		// the link target, or the value of the button for the form
		if (type.toLowerCase().equals("link")) button.append(" href: '" + ref + "',\r\n"); else button.append(" value: '" + id + "value',\r\n");
		// the container that the button will be added to
		button.append("container: '" + id + "Holder'\r\n");
		// end of the button declaration
		button.append("});\r\n");
		// attach an event
		if (!StringUtil.isNullOrEmpty(callback)) button.append(id + "Button.on('click', " + callback + ");\r\n");
		// end dom ready
		button.append("});\r\n");
		button.append("</script>\r\n");
		// This div's id must equal the container value above, which is id followed by "Holder".
		button.append("<div id='" + id + "Holder'></div>\r\n");
		// Style and script includes come before the button markup.
		return style + button.toString();
	}
}
