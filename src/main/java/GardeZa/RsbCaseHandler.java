/*
 * Implements the rsb:case keyword inside rsb:select. The element constructor checks the parent,
 * reads the required value and optional match attributes, and precompiles a regular expression
 * when the value is static. matches3 then tests an input against the value by exact, glob or regex
 * matching, execute runs the child handlers, and compileWithFlag emits equivalent code, since
 * generate refuses a CodeWriter.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.regex.Pattern;

public class RsbCaseHandler
    implements CipherCallback
{
    /**
     * 0 by default, so exact matching applies when no match attribute is given.
     */
    private int matchMode;
    private Expression valueExpr;
    private Element element;
    /**
     * Set only for regex mode with a static value; otherwise null and built per call in matches3.
     */
    private Pattern pattern;

    public RsbCaseHandler(Element runnerNode)
        throws LocatedException
    {
		element = runnerNode;
        matchMode = 0;

        KeywordActionFactory.create(element.getParent());
        // Only a direct rsb:select parent is accepted; any other parent name fails construction.
        if (!element.getParent().getName().equals("rsb:select"))
            throw new LocatedException("rsb:case", "rsb:case cannot be within " + element.getParent().getName() + ".", element);

        XmlAttribute attr;
        String attrValue, attrName;

        int count = 0;
        Enumeration<XmlAttribute> attributes = element.attributes.elements();
        while (attributes.hasMoreElements())
        {
            attr = attributes.nextElement();
            attrName = attr.getLocalName();
            attrValue = attr.getValue();

            // Only value and match are allowed; any other attribute name throws.
            if (attrName.equals("value"))
            {
                valueExpr = new Expression(attrValue, element);
            }
            else if (attrName.equals("match"))
            {
                // 0 = exact, 1 = glob, 2 = regex
                if (attrValue.equals("exact"))
                    matchMode = 0;
                else if (attrValue.equals("glob"))
                    matchMode = 1;
                else if (attrValue.equals("regex"))
                    matchMode = 2;
                else
                    throw new LocatedException("rsb:case", "The attribute match can only take the values exact, glob and regex.", element);
            }
            else
            {
                throw new LocatedException("rsb:case", "Unknown attribute " + attrName + ".", element);
            }

            count++;
        }

        if (valueExpr == null)
            throw new LocatedException("rsb:case", "Attribute value must be specified.", element);

        compilePattern();
    }

    private void compilePattern() throws LocatedException {
        if ((matchMode == 2)&&(!valueExpr.isDynamic())) {
            try  {
                // A static value needs no context, so it is evaluated with null.
                pattern = Pattern.compile(valueExpr.evaluate(null));
            } catch (ApiException2 ex) {
                throw new LocatedException("rsb:case", ex.getMessage(), element);
            }
        }
    }

    @Override
    public void execute(RequestContext context)
        throws ApiException2
    {
		// State is reset and the location set to this element's line before the children run.
		context.resetState();
		context.setLocation(element.lineNumber);

        CipherCallback cipherCallback;
        Element node;
        Enumeration children = element.getChildren().elements();
        while (children.hasMoreElements())
        {
            node = (Element)children.nextElement();
            cipherCallback = node.handler;
            // Children run in document order; those without a handler are skipped.
            if (cipherCallback != null)
				cipherCallback.execute(context);
        }
    }

    public boolean matches3(String input, RequestContext context)
        throws ApiException2
    {
        switch (matchMode) {
            case 0:
                // Exact mode is case-sensitive String.equals.
                return (input.equals(valueExpr.evaluate(context)));
            case 1:
                return (WildcardMatch.matchPattern(input, valueExpr.evaluate(context)));
            case 2:
                // A dynamic value is recompiled on every call into a local, leaving the shared field untouched.
                Pattern p = pattern;
                if (valueExpr.isDynamic() || p == null) p = Pattern.compile(valueExpr.evaluate(context));
                // find accepts a match anywhere in the input, so value ab matches xaby; anchors
                // such as ^ab$ are needed for a whole-string match.
                return p.matcher(input).find();
            default:
                // Reached only through the int constructor, which accepts any mode number.
                return false;
        }
    }

    
    public RsbCaseHandler(int match, String value) throws LocatedException {
        matchMode = match;
        if (value != null)
            valueExpr = new Expression(value, null);
        compilePattern();
    }

    @Override
    public void generate(Visitor2 cbw) throws ApiException2 {
        // A CodeWriter is always rejected here, so code for a case is produced only through
        // compileWithFlag.
        if ((cbw instanceof CodeWriter))
            rejectCompile((CodeWriter)cbw);
        else {
            cbw.reportUnsupported("rsb:case");
        }
    }

    private void rejectCompile(CodeWriter cbw) throws ApiException2 {
        throw new ApiException2("rsb:compile", "RSBCaseKeyWord only should be compiled via RSBSelectKeyWord.");
    }

    public void compileWithFlag(Visitor2 cbw, String sourceExpr, String successVariable)  throws ApiException2 {
        if ((cbw instanceof CodeWriter))
            emitCode((CodeWriter)cbw, sourceExpr, successVariable);
        else 
            cbw.reportUnsupported("rsb:case");
    }

    private void emitCode(CodeWriter cbw, String sourceExpr, String successVariable)  throws ApiException2 {
        cbw.comment("rsb:case").newLine();

        cbw.append("if (");
        // Emits an if whose condition builds an RSBCaseKeyWord from the match mode and value and
        // calls matches with sourceExpr and the context name; the body holds each child's compiled
        // code.
        cbw.newObject("RSBCaseKeyWord", matchMode, valueExpr).appendFormat(".matches({0}, {1})) ", sourceExpr, cbw.contextName());
        cbw.append("{").newLine().indent();
        for (Enumeration children = element.getChildren().elements(); children.hasMoreElements();) {
           CipherCallback subscriber = ((Element)children.nextElement()).handler;
           if (subscriber != null) subscriber.compile(cbw);
        }
        // With a null successVariable no flag assignment is emitted.
        if (successVariable != null) {
           cbw.appendFormat("{0} = true", new String[] { successVariable }).endStatement();
        }
        cbw.unindent().append("}").newLine();
    }    
}
