package LanneTro;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements the rsb:enum tag: enumerates an item's attributes, a single multi-valued attribute, a
 * delimited list or a range, and runs the child tags once per entry.
 */
public class EnumTag implements ProfileVisitor, Generatable
{
    private static final String SUFFIX_NAME = "_suffix";
    private static final String ATTR_NAME = "_attr";
    private static final String VALUE_NAME = "_value";
    private static final String ENUM_NAME = "_enum";
    private static final String INDEX_NAME = "_index";
    private static final String SUFFIX_KEY = "_suffix";
    private static final String COUNT_NAME = "_count";
    private static final String SEPARATOR_NAME = "_separator";
    
    private Expression2 listSeparator = null;
    
    private Expression2 attr, recurse = null, list = null, range = null, separator = null;
    private boolean expand = false;

    private Expression2 item, ns;
    private XmlNode2 element;
    private FirstTag firstTag = null;
    private LastElementHandler lastTag = null;
    private ODataAnnotations annotations = null;
    //records whether the first item was emitted, so that a separator can be written if necessary
    
    private boolean wroteHeader = false;

    /**
     * Reads the tag attributes and rejects unknown names and conflicting combinations, so an
     * invalid tag fails at parse time rather than during a request.
     */
    public EnumTag(XmlNode2 element) throws SourceError
    {
        this.element = element;
        int count = 0;

        Enumeration e = this.element.extras.elements();

        while (e.hasMoreElements())
        {
            NamedAttribute ra = (NamedAttribute) e.nextElement();
            String name = ra.getName();
            String value = ra.getValue();

            if (name.equalsIgnoreCase("item"))
            {
                item = new Expression2(value, this.element);
            }
            else if ((name.equalsIgnoreCase("attr")) || (name.equalsIgnoreCase("prefix")))
            {
                attr = new Expression2(value, this.element);
            }
            else if (name.equalsIgnoreCase("ns"))
            {
                ns = new Expression2(value, this.element);
            }
            else if (name.startsWith("sep"))
            {
                separator = new Expression2(value, this.element);
            }
            else if (name.startsWith("listseparator"))
            {
                listSeparator = new Expression2(value, this.element);
            }
            else if (name.equalsIgnoreCase("range"))
            {
                range = new Expression2(value, this.element);
            }
            else if (name.equalsIgnoreCase("list"))
            {
                list = new Expression2(value, this.element);
            }
            else if (name.equalsIgnoreCase("recurse"))
            {
                recurse = new Expression2(value, this.element);
            }
            else if (name.equalsIgnoreCase("expand"))
            {
                expand = value.equalsIgnoreCase("true");
            }
            else
            {
                throw new SourceError("rsb:enum",
                        "Unknown attribute " + name + ".", this.element);
            }

            count++;
        }

        //
        // it's not correct to mix ns and attr.
        //
        if (ns != null && attr != null)
        {
            throw new SourceError("rsb:enum",
                    "An item can be enumerated based on a prefix OR a namespace, not both.", this.element);
        }

        // A separator may still be combined with list, because emitList splits on it.
        if (list != null && ((item != null) || (attr != null) || (ns != null) || (range != null)))
        {
            throw new SourceError("rsb:enum",
                    "Only list and separator may be specified when enumerating through a list.",
                    this.element);
        }

        if (range != null && ((item != null) || (attr != null) || (ns != null)))
        {
            throw new SourceError("rsb:enum",
                    "Item, prefix or separator should not be specified while enumerating through a range",
                    this.element);
        }
    }

    //this outputs the enumerated data
    private static void emitItem(EnumTag enumTag, RequestContext ctx) throws FunctionException
    {
        //helps get rid of extra separators    
        try
        {
            String xstrSeparator = ","; // default
            if (enumTag.separator != null)
            {
                xstrSeparator = enumTag.separator.evaluate(ctx);
            }
            // When both are set, listSeparator overrides separator.
            if (enumTag.listSeparator != null)// the list separator takes precedence
            {
                xstrSeparator = enumTag.listSeparator.evaluate(ctx);
            }
            // wroteHeader is reset in enumerate(), so the first tag runs once per enumeration, not
            // once per tag instance.
            if (!enumTag.wroteHeader)
            {
                enumTag.runFirst(ctx);
                xstrSeparator = "";
            }
            enumTag.wroteHeader = true;
            // no separator is written before the first item
            enumTag.annotations.setValue(SEPARATOR_NAME, xstrSeparator);

            enumTag.runChildren(ctx);
            return;
        }
        catch (ContinueException e)
        {
            //continue - nothing to do
        }
    }

    /**
     * Splits the evaluated list on the separator, taken literally through quoteRegex (default
     * newline), and emits each non-blank part after trimming.
     */
    private static void emitList(EnumTag enumTag, RequestContext ctx) throws FunctionException
    {
        // If this is a list enumeration
        String list = enumTag.list.evaluate(ctx);

        // If there is a separator, use that. if not use the default as newline
        String separator = "\n";
        if (enumTag.separator != null)
        {
            separator = enumTag.separator.evaluate(ctx);
        }

        // Do a split on the list with the separator
        String[] parts = list.split(NameUtils.quoteRegex(separator));

        // Set the count and enumerate throough the parts array
        // Make sure to skip any blank items
        enumTag.annotations.setValue(COUNT_NAME, ("" + parts.length));

        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i];

            //trim the leading and trailing spaces
            part = part.trim();
            if (!part.equals("")) // skip this item if its blank
            {
                enumTag.annotations.setValue(INDEX_NAME, ("" + (i + 1)));
                enumTag.annotations.setValue(VALUE_NAME, part);
                // Now run the emit Separator function
                emitItem(enumTag, ctx);
            }
        }
    }

    /**
     * Emits every value from start to end inclusive, counting down when end is below start. For
     * "5..3" the values are 5, 4, 3.
     */
    private static void emitRange(EnumTag enumTag, RequestContext ctx) throws FunctionException
    {
        //Parse the range
        // If this is just a range, then this might be in the form
        //      a..z
        //	 	1..101
        //		a..q
        //etc. or the format
        //		z
        //		1
        //		i
        // In  the latter case, we basically want to progress from "a..z" or "1..N" where N is the number passed in
        String range = enumTag.range.evaluate(ctx);

        String start = null;
        String end = null;
        int dotDotPos = -1;

        // See if there are 2 sets
        dotDotPos = range.indexOf("..");
        if (dotDotPos != -1)
        {
            // If so we need to seperate them out
            start = range.substring(0, dotDotPos);
            end = range.substring(dotDotPos + 2);
        }
        else
        {
            // And based on what type we expect we will start the letters
            end = range;
            // A bare number N means 1..N. Any other bare value means a..value, and the letter
            // check below requires it to be one character.
            if (NameUtils.isNumber(end))
            {
                start = "1";
            }
            else
            {
                start = "a";
            }
        }

        // Now based on the range type we create seperate functions
        if (NameUtils.isNumber(end))
        {
            // for numbers we continue till the end number inclusive
            int mult = 1;
            int x = 0;
            int endnum = NameUtils.toInt(end);
            if (NameUtils.isNumber(start))
            {
                int startnum = NameUtils.toInt(start);

                if (endnum < startnum)
                {
                    mult = -1;
                }

                // The loop stops at end+mult, so end is included. It relies on x stepping exactly
                // onto that value, which holds because the step is ±1.
                for (x = startnum; x != (endnum + mult); x += mult)
                {
                    enumTag.annotations.setValue(VALUE_NAME, x + "");
                    emitItem(enumTag, ctx);
                }
            }
            else
            {
                throw new SourceError("rsb:enum",
                        "Invalid range, e.g of valid ranges are 1..20, a..z, A..z, z..a etc :", enumTag.element);
            }

        }
        else
        {
            // If a letter then we start from a or what the user supplied
            // we continue till the last letter inclusive 
            if ((end.length() != 1) || (start.length() != 1))
            {
                throw new SourceError("rsb:enum",
                        "Invalid range, e.g of valid ranges are 1..20, a..z, A..z, z..a etc :", enumTag.element);
            }

            char ps = (start.charAt(0));
            char ps2 = (end.charAt(0));

            int mult = 1;

            if (ps2 < ps)
            {
                mult = -1;
            }

            for (int c = ps; c != (ps2 + mult); c += mult)// progress from a to the end char
            {
                enumTag.annotations.setValue(VALUE_NAME, ((char) c) + "");
                emitItem(enumTag, ctx);
            }
        }
    }

    /**
     * visit.
     *
     * @param ctx RequestContext
     * @throws FunctionException on error
     */
    @Override
    public void visit(RequestContext ctx) throws FunctionException
    {
        ctx.flushPending();
        ctx.setLevel(element.depth);

        enumerate(this, ctx);
    }

    /**
     * Sets up the shared temp item holding _value, _attr, _index and the rest, pushes it as both
     * impersonation and session scope for the children, runs the chosen enumeration, and always
     * clears and pops the scopes afterwards.
     */
    public static void enumerate(EnumTag enumTag, RequestContext ctx) throws FunctionException
    {
        //reinitialze the flag - since an enum tag could be used multiple times in the same RSB
        enumTag.wroteHeader = false;
        ODataAnnotations item = null;
        String emitAttr = "*";
        String emitNamespace = null;

        Vector vec;
        int l;
        // Created once per tag instance under a unique name and reused on later runs. It is
        // cleared before each run and again in finally.
        if (enumTag.annotations == null)
        {
            enumTag.annotations = ctx.getOrCreateItemRaw(ctx.uniqueName(ENUM_NAME));
        }

        if (enumTag.attr != null)
        {
            emitAttr = enumTag.attr.evaluate(ctx);
            l = emitAttr.indexOf('.');

            if (enumTag.item == null) // If item is specified then the item passed in as item parameter itself will be used
            {
                // An attr of the form "name.col" selects the item name and the column. The column
                // part is lowercased, and a trailing '.' is rejected because it would leave an
                // empty column.
                if (l != -1)
                {
                    if (l == emitAttr.length() - 1)
                    {
                        throw new SourceError("rsb:enum",
                                "The attr parameter should not end in '.'", enumTag.element);
                    }
                    item = ctx.findItemSafe(emitAttr.substring(0, l));
                    emitAttr = emitAttr.substring(l + 1).toLowerCase();
                }
            }
            else
            {
                // An item and an attr with an item name may not both be given
                if (l != -1)
                {
                    throw new SourceError("rsb:enum",
                            "You can either specify an item name using the item parameter or as part of the attr parameter but not both. " +
                                    "Item parameter specified is " + enumTag.item.evaluate(ctx) + " and attr parameter specified is " +
                                    emitAttr + ".",
                            enumTag.element);

                }

            }
        }


        if (enumTag.item != null)
        {
            //get the item
            String a = enumTag.item.evaluate(ctx);

            // The item name "_" refers to the current input item.
            if (a.equals("_"))
            {
                item = ctx.currentInput();
            }
            else
            {
                item = ctx.findItemSafe(a);
            }

            if (item == null)
            {
                throw new SourceError("rsb:enum",
                        "The item " + enumTag.item.evaluate(ctx) + " does not exist.", enumTag.element);
            }

        }
        else
        {
            if (item == null)
            {
                item = ctx.currentInput();
            }				//use the item passed in emitAttr a name.[attribute]
        }

        if (enumTag.ns != null)
        {
            emitNamespace = enumTag.ns.evaluate(ctx);
        }

        // reset the temporary item and link it to the enumerated item
        enumTag.annotations.clearValues();
        // Linking the temp item to the enumerated item lets children resolve that item's
        // attributes through the pushed scope.
        enumTag.annotations.setSource(item);

        try
        {
            // push the scopes so that the children can use the temporary item
            ctx.pushImpersonation(enumTag.annotations);
            ctx.pushSession(enumTag.annotations);

            if (enumTag.range != null)
            {
                // Do range enumeration
                emitRange(enumTag, ctx);
            }
            else if (enumTag.list != null)
            {
                // Do list / separated enumeration
                emitList(enumTag, ctx);
            }
            else
            {
                boolean recurse = true; // We will recurse by default 

                //					Should we recurse 
                if (enumTag.recurse != null)
                {
                    //					check if the recurse parameter is set to false
                    if (enumTag.recurse.evaluate(ctx).toLowerCase().equals("false"))
                    {
                        recurse = false;
                    }
                }

                //Get the attributes vector (filter from format if needed)
                if (emitAttr.endsWith("#") || !emitAttr.endsWith("*"))
                {
                    // single item enumeration
                    // strip the pound
                    if (emitAttr.endsWith("#"))
                    {
                        emitAttr = emitAttr.substring(0, (emitAttr.length() - 1));
                    }

                    // get the real name of the column we are going to enumerate
                    ColumnInfo3 column = NameUtils.findColumn(emitAttr, item.getAttributeMap());

                    if (column != null)
                    {
                        int arrayBound = 0;

                        Vector values = (item.getValues(column.alias, true));
                        if (values != null)
                        {
                            int v = values.size();

                            while (arrayBound < v)
                            {
                                enumTag.annotations.setValue(ATTR_NAME, (emitAttr + "#" + (arrayBound + 1))); // The array is not zero based - use col#(x+1) as the name
                                enumTag.annotations.setValue(VALUE_NAME, (String) values.elementAt(arrayBound));
                                enumTag.annotations.setValue(INDEX_NAME, "" + (arrayBound + 1));
                                emitItem(enumTag, ctx);
                                arrayBound++;
                            }
                        }
                    }
                }
                else
                {
                    // the * handler - process all cols
                    //  first get all the attributes, sorted
                    if (emitNamespace != null)
                    {
                        vec = item.getAttributeNames("@" + emitNamespace, recurse);
                    }
                    else
                    {
                        vec = item.getAttributeNames(emitAttr, recurse);
                    }
                    // Sorting gives a stable alphabetical order, independent of the item's storage
                    // order.
                    Collections.sort(vec);

                    // separator values
                    String sep = "\n";

                    if (enumTag.separator != null)
                    {
                        sep = enumTag.separator.evaluate(ctx);
                    }

                    // now for each attr in our vector


                    l = 0;

                    for (int x = 0; x < vec.size(); x++)
                    {
                        String attr = (String) vec.elementAt(x);
                        String valuelist = "";

                        // l counts only the attributes that pass this check, so _index is 1-based
                        // over non-reserved names.
                        if (!attr.startsWith("_"))	//skip reserved names
                        {
                            l++;


                            //first resolve it to its real name (it may have a suffix)
                            ColumnInfo3 column = NameUtils.findColumn(attr, item.getAttributeMap());

                            if (column != null)
                            {
                                // its a regular data cell !!!, Process it
                                Vector values = (item.getValues(column.alias, true));
                                if (values != null)
                                {
                                    // Now if we have a bunch of stuff in one col
                                    if (enumTag.expand && (values.size() > 1))
                                    {
                                        // just process all the # cols
                                        for (int x2 = 0; x2 < values.size(); x2++)
                                        {
                                            enumTag.annotations.setRawValue(COUNT_NAME, ""
                                                    + values.size());
                                            enumTag.annotations.setValue(ATTR_NAME, (attr + "#" + (x2 + 1))); // The array is not zero based
                                            enumTag.annotations.setValue(VALUE_NAME, (String) values.elementAt(x2));
                                            enumTag.annotations.setValue(INDEX_NAME, "" + l);
                                            emitItem(enumTag, ctx);
                                        }
                                    }
                                    else
                                    {
                                        // otherwise process them in a single shot as a valuelist
                                        // valuelist is prepped with the separator
                                        int mvCounter = 0;

                                        while (mvCounter < values.size())
                                        {
                                            if (mvCounter != 0)
                                            {
                                                valuelist += sep;
                                            }
                                            valuelist += (String) values.elementAt(mvCounter);
                                            mvCounter++;
                                        }

                                        //									call it a raw value, 
                                        enumTag.annotations.setRawValue(COUNT_NAME, ""
                                                + values.size());
                                        enumTag.annotations.setRawValue(ATTR_NAME, attr);
                                        enumTag.annotations.setRawValue(VALUE_NAME, valuelist);
                                        enumTag.annotations.setRawValue(INDEX_NAME, "" + l);

                                        // and run the tag
                                        emitItem(enumTag, ctx);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (BreakOutsideScopeException boe)
        {
            // a break ends the enumeration
        }
        finally
        {
            // free the temp item created in this scope
            enumTag.annotations.setName((String) null);
            enumTag.annotations.clearValues();

            // pop the scopes in reverse order
            ctx.popSession();
            ctx.popImpersonation();
        }

        // The last tag runs only if at least one entry was emitted, matching the first tag.
        if (enumTag.wroteHeader)
        {
            enumTag.runLast(ctx);
        }
        return;
    }

    protected void runChildren(RequestContext ctx) throws FunctionException
    {
        if (element == null)
        {
            return;
        }

        Vector children = element.getChildren();
        Enumeration e = children.elements();
        ProfileVisitor pv = null;

        while (e.hasMoreElements())
        {
            pv = (ProfileVisitor) ((XmlNode2) e.nextElement()).userData;

            if (pv != null)
            {
                pv.visit(ctx);
            }
        }
    }


    protected void runFirst(RequestContext ctx) throws FunctionException
    {
        if (firstTag != null)
            firstTag.visit(ctx);
    }

    protected void runLast(RequestContext ctx) throws FunctionException
    {
        if (lastTag != null)
        {
            lastTag.visit(ctx);
        }

    }

    /**
     * First and last child tags are detached from the ordinary children, so runChildren never
     * visits them. They run only through runFirst and runLast.
     */
    @Override
    public void addChild(XmlNode2 child)
    {
        if (child.userData instanceof FirstTag)
        {
            element.removeChild(child);
            firstTag = (FirstTag) child.userData;
        }
        else if (child.userData instanceof LastElementHandler)
        {
            element.removeChild(child);
            lastTag = (LastElementHandler) child.userData;
        }
    }


    /**
     * Builds the tag from plain strings. No parse-time validation runs here, and element stays
     * null, so runChildren does nothing.
     */
    public EnumTag(String item, String attr, String ns, String separator, String listSeparator, String range,
                   String list, String recurse, boolean expand)
            throws SourceError
    {
        super();
        if (item != null)
        {
            this.item = new Expression2(item, null);
        }

        if (attr != null)
        {
            this.attr = new Expression2(attr, null);
        }

        if (ns != null)
        {
            this.ns = new Expression2(ns, null);
        }

        if (separator != null)
        {
            this.separator = new Expression2(separator, null);
        }

        if (listSeparator != null)
        {
            this.listSeparator = new Expression2(listSeparator, null);
        }

        if (range != null)
        {
            this.range = new Expression2(range, null);
        }

        if (list != null)
        {
            this.list = new Expression2(list, null);
        }

        if (recurse != null)
        {
            this.recurse = new Expression2(recurse, null);
        }

        this.expand = expand;

    }

    @Override
    public void visit(CodeWriter writer) throws FunctionException
    {
        if (writer instanceof CodeBuilder)
        {
            generateCode((CodeBuilder) writer);
        }
        else
        {
            writer.unsupported("rsb:enum");
        }
    }

    /**
     * Emits an RSBEnumKeyWord.Exec call. The optional first, children and last bodies are written
     * as overrides, or as null placeholders when absent, and the context is the final argument.
     */
    private void generateCode(CodeBuilder builder) throws FunctionException
    {
        if (element != null)
        {
            builder.appendExpression(element).newline();
        }

        builder.append2("RSBEnumKeyWord.Exec(");

        builder.appendCall("RSBEnumKeyWord", item, attr, ns, separator, listSeparator, range, list,
                recurse, Boolean.valueOf(expand));

        // element is null for tags built from strings, and such tags have no children.
        Vector children = (element != null) ? element.getChildren() : new Vector();

        if ((this.firstTag != null) || (children.size() > 0) || (lastTag != null))
        {
            builder.truncate(1).append2("/*@*/) {/*@*/").newline().indent();
            if (this.firstTag != null)
            {
                builder.append2("/*@*/protected void execFirst/*@*//*#, delegate#*/(RSBIntContext ");
                builder.append2(builder.newContextVariable()).append2(") throws RSBException {").newline().indent();
                firstTag.writeFirst(builder);
                builder.outdent().append2("}").newline();
                builder.releaseContextVariable();
            }
            else
            {
                builder.append2("/*#, null#*/");
            }

            if (children.size() > 0)
            {
                builder.append2("/*@*/protected void execChildren/*@*//*#, delegate#*/(RSBIntContext ");
                builder.append2(builder.newContextVariable()).append2(") throws RSBException {").newline().indent();
                Enumeration e = children.elements();
                ProfileVisitor pv = null;

                while (e.hasMoreElements())
                {
                    pv = (ProfileVisitor) ((XmlNode2) e.nextElement()).userData;
                    if (pv != null)
                    {
                        pv.visit(builder);
                    }
                }
                builder.outdent().append2("}").newline();
                builder.releaseContextVariable();
            }
            else
            {
                builder.append2("/*#, null#*/");
            }

            if (lastTag != null)
            {
                builder.append2("/*@*/protected void execLast/*@*//*#, delegate#*/(RSBIntContext ");
                builder.append2(builder.newContextVariable()).append2(") throws RSBException {").newline().indent();
                lastTag.visit(builder);
                builder.outdent().append2("}").newline();
                builder.releaseContextVariable();
            }
            else
            {
                builder.append2("/*#, null#*/");
            }

            builder.outdent().append2("/*@*/}/*@*//*#)#*/");
        }
        else
        {
            builder.truncate(1).append2("/*#, null, null, null#*/)");
        }

        builder.append2(", ").appendContext().append2(")").endStatement();
    }
}
