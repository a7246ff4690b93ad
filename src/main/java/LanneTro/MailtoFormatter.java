package LanneTro;

/**
*Creates a mail-to link to the email address specified by
*the parameter. The text represented by the attribute value is
*display as a hyperlink.
*
* Parameters
*
* > email
*   required
*
* The email address of the recipient.
*
* > subject
*   
*
* The optional default subject to use for the email.
*
**/
public class MailtoFormatter extends FormatterBase implements Function4 {
	/**
	* Creates a mail-to link to the email address specified by the parameter. The text represented by the attribute value is displayed as a hyperlink.
	*
	* Returns descriptive metadata about the formatter.
	*/
	@Override
	public String describe() {





	// Metadata markup that marks email as required and subject as optional. The shown name comes
	// from FunctionUtil.getName.
	return  new StringBuilder()
	.append("<rsb:info title='[rss:attr | ")
	.append(FunctionUtil.getName(this))
	.append("(email[, subject])]' desc='Creates a mail-to link to the email address specified by the parameter. The text represented by the attribute value is displayed as a hyperlink.'>")
    .append("<ns prefix=HTML             name=http://www.vendor.example/formatters/html />")
	.append("<input name='email' desc='The email address of the recipient.' required='true' />")
	.append("<input name='subject' desc='The optional default subject to use for the email.' />")
	.append("<output desc='The text represented by the attribute value displayed as a hyperlink.' />")
	.append("</rsb:info>")
	.toString();

   
	}

	/** {@inheritDoc}*/ 
	@Override
	public String format(String rawValue, String[] arguments) throws FunctionException {

	   
		// The email argument is required. Arguments past the second are ignored.
		if (arguments.length<1) throw new FunctionException(FunctionUtil.getName(this), "You must set at least one parameter.");
		String result;
		// The address, subject and link text each pass through xmlEncode before going into the
		// markup. ?subject= is added only when a second argument is given.
		if (arguments.length>1) result = "<a href=\"mailto:"+StringUtil.xmlEncode(arguments[0], true)+"?subject="+StringUtil.xmlEncode(arguments[1], true)+"\">"+StringUtil.xmlEncode(rawValue, true)+"</a>";  
		else result = "<a href=\"mailto:"+StringUtil.xmlEncode(arguments[0], true)+"\">"+StringUtil.xmlEncode(rawValue, true)+"</a>";
	   
		return result;
	   
	}
}
