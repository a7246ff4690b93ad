package LanneTro;

/*
Interface for writing various types of data to the XML stream.
*/

public interface XmlWriter2
{
    /*
    Starts a new element.
    */
    void startElement(String name);
    
    /*
    Ends an element.
    */
    void endElement(String name);

    /*
    Writres an attribute.
    */
    void writeAttribute(String name, String cdata, String qualifier, boolean setValue);

    /**
     Writes an attribute.
     */
    void writeAttributeValue(String name, String cdata);

    /*
    Writes text between a starting and ending element.
    */
    void writeText(String name);

    /*
     Writes an error element.
    */
    void writeError(int level, String message);

    /*
    Writes a list of elements.
    */
    void writeList(String parentElement, String[] values);
    
    /*
    Writes a comment.
    */
    void writeComment(String value);

    /*
    Writes CDATA for the current element.
    */
    void writeCdata(String value);

    /*
    Writes a processing instruction.
    */
    void writeProcessingInstruction(String value);

    /*
    Writes a namespace declaration.
    */
    void writeNamespace(String prefix, String uri);

    /**
     Writes a type's elements/attributes to the writer.
     */
    void writeElementOption(String name, String value, String type, boolean option);
}
