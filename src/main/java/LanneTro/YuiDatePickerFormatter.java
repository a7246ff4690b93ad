/*
 * Renders a date picker form field as one HTML string built from the YUI button, container and
 * calendar widgets plus jQuery. evaluate4 validates the positional values id, label, startdate,
 * callback and imgpath, then concatenates the resource include tags with generated CSS, a script
 * and the input markup. The id is pasted into CSS selectors, JavaScript variable names and element
 * ids, so every generated name is the id plus a suffix; this lets pickers with different ids share
 * a page. The script creates the dialog and calendar lazily on the first click of the show button
 * and copies each selected date into the text input.
 */
package LanneTro;

public class YuiDatePickerFormatter implements Function4 {

	/**
	 * The markup names the five parameters in the same order evaluate4 reads them from values.
	 */
	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | " +
				"yuidatepicker(id[, label][, startdate][, callback][, imgpath])]' " +
				"desc='Creates a date picker UI element.'>" +
				"<ns prefix=HTML             name=http://www.rssbus.com/formatters/html />" +
				"<input name='id' desc='Unique Id for the date picker element.' required='true' default=''/>" +
				"<input name='label' desc='The optional label of the date picker element.' default=''/>" +
				"<input name='startdate' desc='The optional initial date value.' default=''/>" +
				"<input name='callback' desc='The optional name of the JavaScript function to call " +
						"after the date is selected.' default=''/>" +
				"<input name='imgpath' desc='The optional image path of the date picker.' " +
						"default='.'/>" +
				"<output desc='YUI date picker UI element.'/>" +
				"</rsb:info>";
	}

	/**
	 * Only values is read; params is ignored.
	 */
	@Override
	public String evaluate4(String[] params, String[] values) throws FunctionException {
		

		// These defaults apply when a value is absent or, except for imgpath, null or empty.
		String id 			= "";
		String label 		= "";
		String startdate 	= "";
		String callback 	= "";
		String imgpath 		= ".";

		Object obj = null;
		// An empty values array is rejected, so the block below always runs.
		if ((values.length < 1)) {
			throw new FunctionException(
					FunctionUtil.nameOf(this),
					"YuiDatePicker Formatter requires an Id parameter.");
		}

		if (values.length > 0) {
			id = values[0];
			// The id is inserted raw into selectors, JavaScript and attributes, so only letters,
			// digits, '_' and '$' are accepted; "my-id" fails at '-'. An empty id passes, because
			// isScriptName accepts the empty string.
			if (!isScriptName(id, false)) {
				throw new FunctionException(
						FunctionUtil.nameOf(this),
						"YuiDatePicker Id parameter is incorrect " + id);
			}
		}

		if (values.length > 1)
			if (!FunctionUtil.isNullOrEmpty(values[1])) {
				// Only the label is HTML-encoded, since it is free text placed inside the label
				// element.
				label = htmlEncode(values[1]);
			}

		if (values.length > 2)
			if (!FunctionUtil.isNullOrEmpty(values[2])) {
				startdate = values[2];
				// Whatever parseDate accepts is rewritten as MM/dd/yyyy, with two-digit month and
				// day; a parse or format failure becomes a FunctionException.
				try {
					startdate = FunctionUtil.formatDate(
							FunctionUtil.parseDate(startdate), "MM/dd/yyyy");
				}
				catch (Exception e) {
					throw new FunctionException(
							FunctionUtil.nameOf(this),
							"YuiDatePicker date parameter is incorrect "
									+ startdate);
				}
			}

		if (values.length > 3)
			if (!FunctionUtil.isNullOrEmpty(values[3])) {
				callback = values[3];
				// Dots are allowed here so a member function such as "app.onPick" can be named; it
				// is emitted as "app.onPick();".
				if (!isScriptName(callback, true)) {
					throw new FunctionException(
							FunctionUtil.nameOf(this),
							"YuiDatePicker callback parameter is incorrect " + callback);
				}
			}

		// imgpath is taken as given, even when empty: "" gives the image source "/calendar.png".
		if (values.length > 4) {
			imgpath = values[4];
		}

		String imageSrc = htmlEncode(imgpath + "/calendar.png");
		// The stylesheets and scripts must come before the generated script, which calls the YAHOO
		// widgets when the DOM is ready.
		String output = ResourceIncludes.include(
						"/build/fonts/fonts-min.css,/build/button/assets/skins/sam/button.css,"
								+ "/build/container/assets/skins/sam/container.css,"
								+ "/build/calendar/assets/skins/sam/calendar.css",
								"css");
		output += ResourceIncludes
				.include(
						"/build/yahoo-dom-event/yahoo-dom-event.js,"
								+ "/build/dragdrop/dragdrop-min.js,"
								+ "/build/element/element-min.js,"
								+ "/build/button/button-min.js,"
								+ "/build/container/container-min.js,"
								+ "/build/calendar/calendar-min.js",
								"javascript");

		// jQuery is required because the select handler below writes the picked date with $('#' +
		// id + 'date').
		output += ResourceIncludes.include("jquery", "jquery");
		
		output += ResourceIncludes.include("clearBody", "clearBody");
		
		StringBuffer sb = new StringBuffer();

		// Appending CSS
		sb.append("<style type='text/css'>\r\n");
		sb.append("/* Clear calendar's float, using dialog inbuilt form element */\r\n");
		// Each rule is scoped by the id prefix, so the id "start" gives selectors like
		// "#startcontainer .bd form".
		sb.append("#" + id + "container .bd form {\r\n");
		sb.append("  clear:left;\r\n");
		sb.append("}\r\n");
		sb.append("/* Have calendar squeeze upto bd bounding box */\r\n");
		sb.append("#" + id + "container .bd {\r\n");
		sb.append("    padding:0;\r\n");
		sb.append("}");

		sb.append("#" + id + "container .hd {\r\n");
		sb.append("    text-align:left;\r\n");
		sb.append("}\r\n");
	
		sb.append("/* Center buttons in the footer */\r\n");
		sb.append("#" + id + "container .ft .button-group {\r\n");
		sb.append("    text-align:center;\r\n");
		sb.append("}\r\n");

		sb.append("/* Prevent border-collapse:collapse from bleeding through in IE6, IE7 */\r\n");
		sb.append("#" + id + "container_c.yui-overlay-hidden table {\r\n");
		sb.append("    *display:none;\r\n");
		sb.append("}\r\n");

		sb.append("/* Remove calendar's border and set padding in ems instead of px, so we can specify an width in ems for the container */\r\n");
		sb.append("#" + id + "cal {\r\n");
		sb.append("    border:none;\r\n");
		sb.append("    padding:1em;\r\n");
		sb.append("}\r\n");

		sb.append("/* Datefield look/feel */\r\n");
		// The .datefield rules are not scoped by id; every picker on a page shares them.
		sb.append(".datefield {\r\n");
		sb.append("    position:relative;\r\n");
		sb.append("    left:10px;\r\n");
		sb.append("    white-space:nowrap;\r\n");
		sb.append("    padding:5px;\r\n");
		sb.append("}\r\n");
		sb.append(".datefield input,\r\n");
		sb.append(".datefield button,\r\n");
		sb.append(".datefield label  {\r\n");
		sb.append("    vertical-align:middle;\r\n");
		sb.append("}\r\n");
		sb.append(".datefield label  {\r\n");
		sb.append("    font-weight:bold;\r\n");
		sb.append("}\r\n");
		sb.append(".datefield button  {\r\n");
		sb.append("    padding:0 5px 0 5px;\r\n");
		sb.append("    margin-left:2px;\r\n");
		sb.append("}\r\n");
		sb.append(".datefield button img {\r\n");
		sb.append("    padding:0;\r\n");
		sb.append("    margin:0;\r\n");
		sb.append("    vertical-align:middle;\r\n");
		sb.append("}\r\n");
		sb.append("</style>\r\n");
		sb.append("<script type='text/javascript'>\r\n");

		// The page-level State variable starts as 'set' only when a start date was supplied, and
		// becomes 'set' once a date is picked.
		if (startdate != ""  && startdate != null)
			sb.append("var " + id + "State = 'set';\r\n");
		else
			sb.append("var " + id + "State = 'unset';\r\n");
		
		sb.append("YAHOO.util.Event.onDOMReady(function(){\r\n");
		sb.append("    var Event = YAHOO.util.Event,\r\n");
		sb.append("        Dom = YAHOO.util.Dom,\r\n");
		sb.append("        " + id + "dialog,\r\n");
		sb.append("        " + id + "calendar;\r\n");

		sb.append("    var " + id + "showBtn = Dom.get('" + id + "show');\r\n");
		// open the dialog if the show button is clicked
		sb.append("    Event.on(" + id + "showBtn, 'click', function() {\r\n");
		

		// Lazy Dialog Creation - Wait to create the Dialog, and setup document click listeners, until the first time the button is clicked.
		sb.append("       // Lazy Dialog Creation - Wait to create the Dialog, and setup document click listeners, until the first time the button is clicked.\r\n");
		// The dialog, the document click handler and the reset and close handlers are built only
		// when the dialog variable is still empty, so they are created once, on the first click.
		sb.append("       if (!" + id + "dialog) {\r\n");
		// Hide Calendar if we click anywhere in the document other than the calendar
		sb.append("           // Hide Calendar if we click anywhere in the document other than the calendar\r\n");
		// Clicks outside both the dialog and the show button hide the dialog; clicks inside either
		// leave it open.
		sb.append("           Event.on(document, 'click', function(e) {\r\n");
		sb.append("               var " + id + "el = Event.getTarget(e);\r\n");
		sb.append("               var " + id + "dialogEl = " + id + "dialog.element;\r\n");
		sb.append("               if (" + id + "el != " + id + "dialogEl && !Dom.isAncestor(" + id + "dialogEl, " + id + "el) && " + id + "el != " + id + "showBtn && !Dom.isAncestor(" + id + "showBtn, " + id + "el)) {\r\n");
		sb.append("                   " + id + "dialog.hide();\r\n");		
		sb.append("               }\r\n");
		sb.append("           });\r\n");
		
		// reset placeholder to current calendar value.       
		sb.append("           function " + id + "resetHandler() {\r\n");
		sb.append("               // Reset the current calendar page to the select date, or\r\n");
		sb.append("               // to today if nothing is selected.\r\n");
		sb.append("               var " + id + "selDates = " + id + "calendar.getSelectedDates();\r\n");
		sb.append("               var " + id + "resetDate;\r\n");
		sb.append("               if (" + id + "selDates.length > 0) {\r\n");
		sb.append("                   " + id + "resetDate = " + id + "selDates[0];\r\n");
		sb.append("               } else {\r\n");
		sb.append("                   " + id + "resetDate = " + id + "calendar.today;\r\n");
		sb.append("               }\r\n");
		sb.append("              " + id + "calendar.cfg.setProperty('pagedate', " + id + "resetDate);\r\n");
		sb.append("              " + id + "calendar.render();\r\n");
		sb.append("           }\r\n");
		
		// hide the dialog when close button is clicked
		sb.append("            function " + id + "closeHandler() {\r\n");
		sb.append("                " + id + "dialog.hide();\r\n");
		sb.append("            }\r\n");
		
		// Create the Dialog on the id + "container" div,
		// and setup button click handlers to hide/reset the Calendar.
		sb.append("            " + id + "dialog = new YAHOO.widget.Dialog('" + id + "container', {\r\n");
		sb.append("                    visible:false,\r\n");
		sb.append("                    context:['" + id + "show', 'tl', 'bl'],\r\n");
		sb.append("                    buttons:[ {text:'Reset', handler: " + id + "resetHandler, isDefault:true}, {text:'Close', handler: " + id + "closeHandler}],\r\n");
		sb.append("                    draggable:false,\r\n");
		sb.append("                    close:true\r\n");
		sb.append("                });\r\n");

		sb.append(id + "dialog.setHeader('Pick A Date');\r\n");
		sb.append(id + "dialog.setBody('<div id=\"" + id + "cal\"></div>');\r\n");
		sb.append(id + "dialog.render(document.body);\r\n");

		sb.append("                " + id + "dialog.showEvent.subscribe(function() {\r\n");
		sb.append("                    if (YAHOO.env.ua.ie) {\r\n");
		// Since we're hiding the table using yui-overlay-hidden, we
		// want to let the dialog know that the content size has changed, when
		// shown
		sb.append("                        // Since we're hiding the table using yui-overlay-hidden, we\r\n");
		sb.append("                        // want to let the dialog know that the content size has changed, when\r\n");
		sb.append("                        // shown\r\n");
		sb.append("                        " + id + "dialog.fireEvent('changeContent');\r\n");
		sb.append("                    }\r\n");
		sb.append("                });\r\n");
		sb.append("            }\r\n");


		// Lazy Calendar Creation - Wait to create the Calendar until the first time the button is clicked.
		sb.append("            // Lazy Calendar Creation - Wait to create the Calendar until the first time the button is clicked.\r\n");
		// The calendar is rendered into the id + "cal" div that the dialog body created above, so
		// it must be built after the dialog.
		sb.append("            if (!" + id + "calendar) {\r\n");
		sb.append("                " + id + "calendar = new YAHOO.widget.Calendar('" + id + "cal', {\r\n");
		// Turn iframe off, since container has iframe support.
		sb.append("                    iframe:false,          // Turn iframe off, since container has iframe support.\r\n");
		// Enable, to demonstrate how we handle changing height, using changeContent
		sb.append("                    hide_blank_weeks:true  // Enable, to demonstrate how we handle changing height, using changeContent\r\n");
		sb.append("                });\r\n");
		sb.append("                " + id + "calendar.render();\r\n");

		sb.append("                " + id + "calendar.selectEvent.subscribe(function(p_sType, p_aArgs) {\r\n");
		
    	sb.append("                    " + id + "State = 'set';\r\n");
		sb.append("                        var aDate, nMonth, nDay, nYear;\r\n");
	
		sb.append("                        if (p_aArgs) {\r\n");
		// aDate holds [year, month, day], so the input receives month/day/year without leading
		// zeros, unlike the zero-padded startdate.
		sb.append("                            aDate = p_aArgs[0][0];\r\n");
		sb.append("                            nMonth = aDate[1];\r\n");
		sb.append("                            nDay = aDate[2];\r\n");
		sb.append("                            nYear = aDate[0];\r\n");
		sb.append("                            //tButton.set('label', (nMonth + '/' + nDay + '/' + nYear));\r\n");
		sb.append("                            // Sync the Calendar instance's selected date with the date form fields\r\n");
		sb.append("                           // Dom.get('" + id + "date').value = nMonth + '/' + nDay + '/' + nYear;\r\n");
		sb.append("                            $('#" + id + "date').val(nMonth + '/' + nDay + '/' + nYear);\r\n");
		sb.append("                            " + id + "State = 'set';\r\n");
		sb.append("                        }\r\n");
		sb.append("                    " + id + "dialog.hide();\r\n");

		// The callback runs inside the select handler after the dialog hides, so it sees the new
		// input value.
		if (!FunctionUtil.isNullOrEmpty(callback)) {
			sb.append(callback + "();\r\n");
		}
		sb.append("                });\r\n");

		sb.append("                " + id + "calendar.renderEvent.subscribe(function() {\r\n");
		sb.append("                    // Tell Dialog it's contents have changed, which allows\r\n");
		sb.append("                    // container to redraw the underlay (for IE6/Safari2)\r\n");
		sb.append("                    " + id + "dialog.fireEvent('changeContent');\r\n");
		sb.append("                });\r\n");
		sb.append("            }\r\n");

		// On every open, the calendar page is moved to the selected date, if any.
		sb.append("            var " + id + "seldate = " + id + "calendar.getSelectedDates();\r\n");
		sb.append("            if (" + id + "seldate.length > 0) {\r\n");
		sb.append("                // Set the pagedate to show the selected date if it exists\r\n");
		sb.append("                " + id + "calendar.cfg.setProperty('pagedate', " + id + "seldate[0]);\r\n");
		sb.append("                " + id + "calendar.render();\r\n");
		sb.append("            }\r\n");

		sb.append("            " + id + "dialog.show();\r\n");
		sb.append("        });\r\n");
		sb.append("    });\r\n");
		sb.append("</script>\r\n");

		// building date picker UI
		sb.append("<div class='" + id + "box'>\r\n");
		sb.append("   <div class='datefield'>\r\n");
		// startdate is inserted unencoded; it is either empty or the output of formatDate.
		sb.append("      <label for='" + id + "date'>" + label + " </label>" + "<input type='text' id='" + id + "date' name='" + id + "date' value='" + startdate + "' />\r\n");
		sb.append("\t\t\t\t\t\t<button class='" + id + "button' type='button' id='" + id + "show' title='Show Calendar'>\r\n");
		sb.append("\t\t\t\t\t\t\t<img src='" + imageSrc + "' width='25' height='19' alt='Calendar' >\r\n");
		sb.append("\t\t\t\t\t\t</button>\r\n");
		sb.append("   </div>\r\n");
		sb.append("</div>\r\n");
		// The include tags come first, followed by the style, the script and the markup.
		return (output + sb.toString());
	}

	/**
	 * Returns true when every character is a letter, digit, '_' or '$', or a '.' when allowDots is
	 * set. An empty string returns true. Character.isLetterOrDigit also accepts non-ASCII letters
	 * and digits.
	 */
	private static boolean isScriptName(String s, boolean allowDots) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || (allowDots && c == '.'))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces the five characters <, >, &, " and ' with entities and returns "" for null; for
	 * example "a<b" becomes "a&lt;b".
	 */
	private static String htmlEncode(String s) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '&': b.append("&amp;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

}
