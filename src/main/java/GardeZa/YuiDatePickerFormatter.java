/*
 * Renders a date picker as one HTML string. The string starts with include tags for the calendar
 * styles and scripts, jQuery and clearBody, followed by a style block, a script and the input
 * markup. The element ids and most script variables are built by prefixing the caller's id, so
 * each picker's parts are keyed by it. A given start date is parsed and reformatted as MM/dd/yyyy,
 * which puts it in the same month/day/year order the selection handler writes. In the browser, the
 * dialog and calendar are created lazily on the first button click.
 */
package GardeZa;

public class YuiDatePickerFormatter implements Formatter2 {

   public YuiDatePickerFormatter() {
   }

   /**
    * Returns fixed metadata markup with the call syntax, the five parameters and their defaults,
    * and the output; only id is marked required.
    */
   @Override
   public String describe() {
      return "<rsb:info title='[rss:attr | yuidatepicker(id[, label][, startdate][, callback][, imgpath])]' desc='Creates a date picker UI element.'><ns prefix=HTML             name=http://www.vendor.example/formatters/html /><input name='id' desc='Unique Id for the date picker element.' required='true' default=''/><input name='label' desc='The optional label of the date picker element.' default=''/><input name='startdate' desc='The optional initial date value.' default=''/><input name='callback' desc='The optional name of the JavaScript function to call after the date is selected.' default=''/><input name='imgpath' desc='The optional image path of the date picker.' default='.'/><output desc='YUI date picker UI element.'/></rsb:info>";
   }

   @Override
   public String format(String[] values, String[] parameters) throws ApiException2 {
      // These defaults apply when a parameter is absent or empty; imgpath defaults to the current
      // directory.
      String id = "";
      String label = "";
      String startdate = "";
      String callback = "";
      String imgpath = ".";
      Object debug = null;
      // An empty parameter array is rejected because every generated id and variable name depends
      // on the first parameter.
      if(parameters.length < 1) {
         throw new ApiException2(StringUtil.className(this), "YuiDatePicker Formatter requires an Id parameter.");
      } else {
         if(parameters.length > 0) {
            // Unlike the optional parameters, the id is taken as it is, without a null or empty
            // check.
            id = parameters[0];
         }

         // Optional parameters are read by position, and a null or empty entry keeps its default.
         // This lets a caller skip earlier ones: ["d1", "", "", "onPick"] sets only id and
         // callback.
         if(parameters.length > 1 && !StringUtil.isNullOrEmpty(parameters[1])) {
            label = parameters[1];
         }

         if(parameters.length > 2 && !StringUtil.isNullOrEmpty(parameters[2])) {
            startdate = parameters[2];

            try {
               // Parsing and then reformatting turns any input StringUtil.parseDate accepts into a
               // two-digit month, two-digit day and four-digit year.
               startdate = StringUtil.formatDate(StringUtil.parseDate(startdate), "MM/dd/yyyy");
            } catch (Exception ex) {
               // Any parse or format failure becomes an ApiException2 that quotes the raw input,
               // because startdate still holds that value when the reformat throws.
               throw new ApiException2(StringUtil.className(this), "YuiDatePicker date parameter is incorrect " + startdate);
            }
         }

         if(parameters.length > 3 && !StringUtil.isNullOrEmpty(parameters[3])) {
            callback = parameters[3];
         }

         // imgpath is taken even when it is empty, unlike the other optional parameters; an empty
         // value makes the image source "/calendar.png".
         if(parameters.length > 4) {
            imgpath = parameters[4];
         }

         String imgSrc = imgpath + "/calendar.png";
         String css = "";
         // Stylesheets and scripts for the dialog and calendar widgets are emitted as include
         // tags, and css is folded into js so the returned string starts with them.
         css = css + ResourceTags.include("/build/fonts/fonts-min.css,/build/button/assets/skins/sam/button.css,/build/container/assets/skins/sam/container.css,/build/calendar/assets/skins/sam/calendar.css", "css");
         String js = css + ResourceTags.include("/build/yahoo-dom-event/yahoo-dom-event.js,/build/dragdrop/dragdrop-min.js,/build/element/element-min.js,/build/button/button-min.js,/build/container/container-min.js,/build/calendar/calendar-min.js", "javascript");
         // jQuery is needed because the selection handler writes the chosen date into the text
         // field with $(...).val.
         js = js + ResourceTags.include("jquery", "jquery");
         js = js + ResourceTags.include("clearBody", "clearBody");
         StringBuffer sb = new StringBuffer();
         // The style rules for the dialog container and calendar are scoped by the id prefix,
         // while the datefield rules apply to every picker on the page.
         sb.append("<style type=\'text/css\'>\r\n");
         sb.append("/* Clear calendar\'s float, using dialog inbuilt form element */\r\n");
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
         sb.append("/* Remove calendar\'s border and set padding in ems instead of px, so we can specify an width in ems for the container */\r\n");
         sb.append("#" + id + "cal {\r\n");
         sb.append("    border:none;\r\n");
         sb.append("    padding:1em;\r\n");
         sb.append("}\r\n");
         sb.append("/* Datefield look/feel */\r\n");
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
         sb.append("<script type=\'text/javascript\'>\r\n");
         // The state variable starts as 'set' when a start date was supplied and 'unset'
         // otherwise; the selection handler later changes it to 'set'.
         if(startdate != "" && startdate != null) {
            sb.append("var " + id + "State = \'set\';\r\n");
         } else {
            sb.append("var " + id + "State = \'unset\';\r\n");
         }

         // On DOM ready, only a click listener is attached to the show button. The dialog, the
         // document-click hiding and the calendar are built inside it on the first click, guarded
         // by checks that their variables are still undefined.
         sb.append("YAHOO.util.Event.onDOMReady(function(){\r\n");
         sb.append("    var Event = YAHOO.util.Event,\r\n");
         sb.append("        Dom = YAHOO.util.Dom,\r\n");
         sb.append("        " + id + "dialog,\r\n");
         sb.append("        " + id + "calendar;\r\n");
         sb.append("    var " + id + "showBtn = Dom.get(\'" + id + "show\');\r\n");
         sb.append("    Event.on(" + id + "showBtn, \'click\', function() {\r\n");
         sb.append("       // Lazy Dialog Creation - Wait to create the Dialog, and setup document click listeners, until the first time the button is clicked.\r\n");
         sb.append("       if (!" + id + "dialog) {\r\n");
         sb.append("           // Hide Calendar if we click anywhere in the document other than the calendar\r\n");
         sb.append("           Event.on(document, \'click\', function(e) {\r\n");
         sb.append("               var " + id + "el = Event.getTarget(e);\r\n");
         sb.append("               var " + id + "dialogEl = " + id + "dialog.element;\r\n");
         // The document listener hides the dialog only for clicks outside both the dialog and the
         // show button, so clicking the button does not at once close what it opens.
         sb.append("               if (" + id + "el != " + id + "dialogEl && !Dom.isAncestor(" + id + "dialogEl, " + id + "el) && " + id + "el != " + id + "showBtn && !Dom.isAncestor(" + id + "showBtn, " + id + "el)) {\r\n");
         sb.append("                   " + id + "dialog.hide();\r\n");
         sb.append("               }\r\n");
         sb.append("           });\r\n");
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
         sb.append("              " + id + "calendar.cfg.setProperty(\'pagedate\', " + id + "resetDate);\r\n");
         sb.append("              " + id + "calendar.render();\r\n");
         sb.append("           }\r\n");
         sb.append("            function " + id + "closeHandler() {\r\n");
         sb.append("                " + id + "dialog.hide();\r\n");
         sb.append("            }\r\n");
         // The dialog's top-left corner is anchored to the bottom-left of the show button. Its
         // Reset button returns the calendar page to the selected date or to today, and its Close
         // button hides it.
         sb.append("            " + id + "dialog = new YAHOO.widget.Dialog(\'" + id + "container\', {\r\n");
         sb.append("                    visible:false,\r\n");
         sb.append("                    context:[\'" + id + "show\', \'tl\', \'bl\'],\r\n");
         sb.append("                    buttons:[ {text:\'Reset\', handler: " + id + "resetHandler, isDefault:true}, {text:\'Close\', handler: " + id + "closeHandler}],\r\n");
         sb.append("                    draggable:false,\r\n");
         sb.append("                    close:true\r\n");
         sb.append("                });\r\n");
         sb.append(id + "dialog.setHeader(\'Pick A Date\');\r\n");
         // The body supplies the cal div that the calendar constructor below targets, so the
         // dialog must be rendered before the calendar is created.
         sb.append(id + "dialog.setBody(\'<div id=\"" + id + "cal\"></div>\');\r\n");
         sb.append(id + "dialog.render(document.body);\r\n");
         sb.append("                " + id + "dialog.showEvent.subscribe(function() {\r\n");
         sb.append("                    if (YAHOO.env.ua.ie) {\r\n");
         sb.append("                        // Since we\'re hiding the table using yui-overlay-hidden, we\r\n");
         sb.append("                        // want to let the dialog know that the content size has changed, when\r\n");
         sb.append("                        // shown\r\n");
         sb.append("                        " + id + "dialog.fireEvent(\'changeContent\');\r\n");
         sb.append("                    }\r\n");
         sb.append("                });\r\n");
         sb.append("            }\r\n");
         sb.append("            // Lazy Calendar Creation - Wait to create the Calendar until the first time the button is clicked.\r\n");
         sb.append("            if (!" + id + "calendar) {\r\n");
         sb.append("                " + id + "calendar = new YAHOO.widget.Calendar(\'" + id + "cal\', {\r\n");
         sb.append("                    iframe:false,          // Turn iframe off, since container has iframe support.\r\n");
         sb.append("                    hide_blank_weeks:true  // Enable, to demonstrate how we handle changing height, using changeContent\r\n");
         sb.append("                });\r\n");
         sb.append("                " + id + "calendar.render();\r\n");
         // The select handler reads year, month and day from the first selected date array. It
         // writes them into the text field as month/day/year without zero padding, unlike the
         // MM/dd/yyyy start date.
         sb.append("                " + id + "calendar.selectEvent.subscribe(function(p_sType, p_aArgs) {\r\n");
         sb.append("                    " + id + "State = \'set\';\r\n");
         sb.append("                        var aDate, nMonth, nDay, nYear;\r\n");
         sb.append("                        if (p_aArgs) {\r\n");
         sb.append("                            aDate = p_aArgs[0][0];\r\n");
         sb.append("                            nMonth = aDate[1];\r\n");
         sb.append("                            nDay = aDate[2];\r\n");
         sb.append("                            nYear = aDate[0];\r\n");
         sb.append("                            //tButton.set(\'label\', (nMonth + \'/\' + nDay + \'/\' + nYear));\r\n");
         sb.append("                            // Sync the Calendar instance\'s selected date with the date form fields\r\n");
         sb.append("                           // Dom.get(\'" + id + "date\').value = nMonth + \'/\' + nDay + \'/\' + nYear;\r\n");
         sb.append("                            $(\'#" + id + "date\').val(nMonth + \'/\' + nDay + \'/\' + nYear);\r\n");
         sb.append("                            " + id + "State = \'set\';\r\n");
         sb.append("                        }\r\n");
         sb.append("                    " + id + "dialog.hide();\r\n");
         // The callback name is emitted as a bare call with no arguments inside the select
         // handler, after the dialog is hidden, so it runs on each date selection.
         if(!StringUtil.isNullOrEmpty(callback)) {
            sb.append(callback + "();\r\n");
         }

         sb.append("                });\r\n");
         sb.append("                " + id + "calendar.renderEvent.subscribe(function() {\r\n");
         sb.append("                    // Tell Dialog it\'s contents have changed, which allows\r\n");
         sb.append("                    // container to redraw the underlay (for IE6/Safari2)\r\n");
         sb.append("                    " + id + "dialog.fireEvent(\'changeContent\');\r\n");
         sb.append("                });\r\n");
         sb.append("            }\r\n");
         // On every click, including the first, the calendar page moves to the selected date, if
         // there is one, before the dialog is shown.
         sb.append("            var " + id + "seldate = " + id + "calendar.getSelectedDates();\r\n");
         sb.append("            if (" + id + "seldate.length > 0) {\r\n");
         sb.append("                // Set the pagedate to show the selected date if it exists\r\n");
         sb.append("                " + id + "calendar.cfg.setProperty(\'pagedate\', " + id + "seldate[0]);\r\n");
         sb.append("                " + id + "calendar.render();\r\n");
         sb.append("            }\r\n");
         sb.append("            " + id + "dialog.show();\r\n");
         sb.append("        });\r\n");
         sb.append("    });\r\n");
         sb.append("</script>\r\n");
         // The markup gives the text field the id plus "date" and the button the id plus "show",
         // which are the ids the script looks up. The start date fills in the field's value, with
         // the label placed before it.
         sb.append("<div class=\'" + id + "box\'>\r\n");
         sb.append("   <div class=\'datefield\'>\r\n");
         sb.append("      <label for=\'" + id + "date\'>" + label + " </label><input type=\'text\' id=\'" + id + "date\' name=\'" + id + "date\' value=\'" + startdate + "\' />\r\n");
         sb.append("\t\t\t\t\t\t<button class=\'" + id + "button\' type=\'button\' id=\'" + id + "show\' title=\'Show Calendar\'>\r\n");
         // The image source is imgpath followed by "/calendar.png", shown at a fixed 25 by 19
         // pixels.
         sb.append("\t\t\t\t\t\t\t<img src=\'" + imgSrc + "\' width=\'25\' height=\'19\' alt=\'Calendar\' >\r\n");
         sb.append("\t\t\t\t\t\t</button>\r\n");
         sb.append("   </div>\r\n");
         sb.append("</div>\r\n");
         // The include tags come first in the returned string, followed by the style, script and
         // markup.
         js = js + sb.toString();
         return js;
      }
   }
}
