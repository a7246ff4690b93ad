/*
 * Represents the rsb:setc element, built either from a parsed XML node or from explicit strings,
 * and emits it only to code builders.
 */
package LanneTro;

public class SetcKeyword extends BaseCipherElement {
    public SetcKeyword(XmlNode2 element) throws SourceError {
        super(element);
    }

    public SetcKeyword(String value, String document, String contents, String part, String elementName) throws SourceError {
        super(value, document, contents, part, elementName);
    }

    @Override
    protected String getTagName() {
        return "rsb:setc";
    }

    @Override
    protected String getValue(RequestContext context) throws FunctionException {
        // An explicit value takes precedence, then the node's text. With neither, the result is
        // the empty string.
        String value = "";
        if (this.value == null && this.element != null) {
            value = this.element.getText();
        } else if (this.value != null) {
            value = this.value;
        }
        return value;
    }

    @Override
    public void encode(CodeWriter writer) throws FunctionException {
        // Any other writer gets an unsupported notice naming the tag instead of output.
        if (writer instanceof CodeBuilder) {
            this.appendKeyword((CodeBuilder)writer, "RSBSetcKeyWord");
        } else {
            writer.unsupported("rsb:setc");
        }
    }
}
