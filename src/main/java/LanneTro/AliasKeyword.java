/*
 * Turns a configuration node into a call of a named alias with keyword arguments. The alias name
 * is looked up by the node's prefix, and each extra attribute becomes a keyword whose value is a
 * parsed Expression2. At run time each expression is evaluated in the request context and stored
 * in a new input item, and that item runs the named alias. A code builder instead receives an
 * emitted call with alias, key and value arguments.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.HashMap;

public class AliasKeyword implements ProfileVisitor
{

    public AliasKeyword(XmlNode2 n)
        throws SourceError
    {
        keywords = new HashMap();
        alias = "";
        config = n;
        // The alias name comes from the server cache table keyed by the node prefix; a missing
        // entry leaves it null.
        alias = (String)ServerContext.getCacheTable().get(config.getPrefix());
        try
        {
            Enumeration e = n.extras.elements();
            do
            {
                if(!e.hasMoreElements())
                    break;
                NamedAttribute attr = (NamedAttribute)e.nextElement();
                String name = attr.getName();
                String value = attr.getValue();
                keywords.put(name, new Expression2(value, config));
            } while(true);
        }
        catch(FunctionException fe)
        {
            // Any keyword that fails to parse aborts construction and reports the alias name and
            // node.
            throw new SourceError("rsb:" + alias, "Unable to parse keyword: " + fe.getMessage(), config);
        }
    }

    public AliasKeyword(String alias, String... keywords)
        throws SourceError
    {
        this.keywords = new HashMap();
        this.alias = "";
        this.alias = alias;
        if(keywords != null && keywords.length > 0)
        {
            // Arguments alternate name and value, so the count must be even: ("a","1","b","2")
            // gives two keywords, and an odd count reads past the end.
            for(int i = 0; i < keywords.length; i += 2)
                this.keywords.put(keywords[i], new Expression2(keywords[i + 1], config));

        }
    }

    @Override
    public void visit(RequestContext context)
        throws FunctionException
    {
        // Pending output is flushed before the depth changes and the alias runs, so earlier
        // content is written first.
        context.flushPending();
        context.setDepth(config.depth);
        writeTo(this, context);
    }

    public static void writeTo(AliasKeyword alias, RequestContext context)
        throws FunctionException
    {
        ODataAnnotations oldInput = context.currentInput();
        ODataAnnotations childInput = context.newItem();
        for(Enumeration e = FunctionUtil.keys(alias.keywords); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            // Each expression is evaluated now against the caller's context, so keywords see the
            // current values.
            String value = alias.keywords.get(key).evaluate(context);
            childInput.put(key, value);
        }

        // The new item links to the caller's input as its parent, so the alias can still reach
        // outer values.
        childInput.setParent(oldInput);
        context.runNamed(alias.alias, childInput, null, null, null);
    }

    @Override
    public void visit(CodeWriter generator)
        throws FunctionException
    {
        if(generator instanceof CodeBuilder)
            executeAlias((CodeBuilder)generator);
        else
            generator.unsupported("rsb:alias");
    }

    private void executeAlias(CodeBuilder context)
        throws FunctionException
    {
        int length = keywords.size();
        // One slot for the alias plus two for each keyword: with two keywords the array holds
        // alias, k1, v1, k2, v2 in five slots.
        Object params[] = new Object[length * 2 + 1];
        params[0] = alias;
        int i = 1;
        Enumeration e = FunctionUtil.keys(keywords);
        String key;
        String value;
        // The loop update stores the value after the body has stored its key, which keeps each
        // pair adjacent.
        for(; e.hasMoreElements(); params[i++] = value)
        {
            key = (String)e.nextElement();
            value = keywords.get(key).toString();
            params[i++] = key;
        }

        context.declareVariable("RSBAliasKeyWord.Exec(");
        context.appendCall("RSBAliasKeyWord", params).declareVariable(", ");
        context.indent().declareVariable(")").endStatement();
    }

    protected HashMap<String, Expression2> keywords;
    protected String alias;
    private XmlNode2 config;
}
