/*
 * Exception that records the file name and the line, relative to the source's first line, of the
 * Element where the error arose.
 */
package GardeZa;

/**
*	An exception that carries the file and line of the element where it occurred.
*	
*/

class LocatedException extends ApiException2
{
	String file = "";
	int line = 0;
	Element context;

	public static String describeLocation(Element element)
	{
		String location = "";
		if (element != null && element.source != null && element.source.file != null)
		{
			location = "\n File: " + StringUtil3.getFileName(element.source.file) + "\n Line: "
					+ (element.lineNumber - element.source.firstLine);
		}
		return location;
	}

	public LocatedException(String code, String message, Element element)
	{
		super(code, message, describeLocation(element));

		// When the element or its source is null, file stays "" and line stays 0.
		if (element != null && element.source != null)
		{
			this.file = StringUtil3.getFileName(element.source.file);
			this.line = element.lineNumber - element.source.firstLine;
		}
		this.context = element;
	}

	/**
	 * The details of an rsb:throw become the long message text.
	 */
	public void setDetails(String details)
	{
		setMessageText(details);
	}

	/**
	 * Builds an HTML fragment from the given code and message, using the file and line stored by
	 * the constructor.
	 */
	public String buildMessage(String code, String message, Element element)
	{
		String html = "";

		html += "\n<br><b>Code:</b>" + code + "<br>";
		html += "\n<br><b>File: </b>" + file + "<br>";
		html += "\n<br><b>Line: </b>" + line + "<br>";
		html += "\n<br><b>Message: </b>" + message + "<br>";

		return html;

	}
}
