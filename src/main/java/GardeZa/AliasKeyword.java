/*
 * Turns an element's attributes into named expressions and, when run, evaluates them into a fresh
 * bundle and invokes the keyword that the registry maps the element's name to. The constructor
 * parses every expression up front. execute positions the request context at the element's line
 * and hands off to serializeTo, which callers can also use directly. generate instead emits source
 * text that rebuilds the same keyword-and-pairs array, and it accepts only a CodeWriter visitor.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.HashMap;

public class AliasKeyword implements CipherCallback
{
    private Element definition;
    protected HashMap<String, Expression> parameters;
    protected String keyword;
    
    public AliasKeyword(final Element definition) throws LocatedException {
        this.parameters = new HashMap<String, Expression>();
        this.keyword = "";
        this.definition = definition;
        // The keyword called is the registry's entry for the element's name, not the name itself.
        // It is resolved before the attributes are parsed, so the error below can name it.
        this.keyword = (String)Operation3.getRegistry().get(this.definition.getName());
        try {
            final Enumeration elements = definition.attributes.elements();
            while (elements.hasMoreElements()) {
                final XmlAttribute attribute = (XmlAttribute)elements.nextElement();
                this.parameters.put(attribute.getLocalName(), new Expression(attribute.getValue(), this.definition));
            }
        }
        catch (ApiException2 ex) {
            // A bad expression in any attribute stops construction. The error is tagged with
            // "rsb:" plus the resolved keyword and carries the element for its location.
            throw new LocatedException("rsb:" + this.keyword, "Unable to parse keyword: " + ex.getMessage(), this.definition);
        }
    }
    
    public AliasKeyword(final String keyword, final String... array) throws LocatedException {
        this.parameters = new HashMap<String, Expression>();
        this.keyword = "";
        this.keyword = keyword;
        // Values are read two at a time, so ("x", "1", "y", "2") gives parameters x and y, and a
        // null or empty array gives none. This constructor sets no definition element, so the
        // expressions get a null definition.
        if (array != null && array.length > 0) {
            // array holds name/value pairs
            for (int i = 0; i < array.length; i += 2) {
                this.parameters.put(array[i], new Expression(array[i + 1], this.definition));
            }
        }
    }
    
    @Override
    public void execute(final RequestContext requestContext) throws ApiException2 {
        // Starts the context and records the element's line as its position before any parameter
        // is evaluated.
        requestContext.begin();
        requestContext.setPosition(this.definition.lineNumber);
        serializeTo(this, requestContext);
    }
    
    public static void serializeTo(final AliasKeyword aliasKeyword, final RequestContext requestContext) throws ApiException2 {
        final RsbItem output = requestContext.getOutput();
        final RsbItem bundle = requestContext.createBundle();
        // Parameters are evaluated against the request context on each call, not at construction,
        // so their values follow the current context.
        final Enumeration enumeration = StringUtil.keys(aliasKeyword.parameters);
        while (enumeration.hasMoreElements()) {
            final String s = (String)enumeration.nextElement();
            bundle.setValue(s, aliasKeyword.parameters.get(s).evaluate(requestContext));
        }
        // The context's current output is attached as a child after the values are set, so the
        // invoked keyword receives both.
        bundle.addChild(output);
        requestContext.invoke(aliasKeyword.keyword, bundle, (FeedHandler)null, (RsbItem)null, (RsbItem)null);
    }
    
    @Override
    public void generate(final Visitor2 visitor2) throws ApiException2 {
        if (visitor2 instanceof CodeWriter) {
            this.writeOutput((CodeWriter)visitor2);
        }
        else {
            visitor2.unsupported("rsb:alias");
        }
    }
    
    private void writeOutput(final CodeWriter codeWriter) throws ApiException2 {
        // The layout is the keyword followed by name/value pairs, so two parameters fill five
        // slots: keyword, n1, v1, n2, v2. Values are the expressions' toString form, not evaluated
        // results.
        final Object[] array = new Object[this.parameters.size() * 2 + 1];
        array[0] = this.keyword;
        int n = 1;
        final Enumeration enumeration = StringUtil.keys(this.parameters);
        while (enumeration.hasMoreElements()) {
            final String s = (String)enumeration.nextElement();
            final String value = this.parameters.get(s).toString();
            array[n++] = s;
            array[n++] = value;
        }
        codeWriter.write("RSBAliasKeyWord.Exec(");
        codeWriter.writeNew("RSBAliasKeyWord", array).write(", ");
        codeWriter.writeContext().write(")").endLine();
    }
}
