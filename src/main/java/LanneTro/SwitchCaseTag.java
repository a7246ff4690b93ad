/*
 * Handles a case branch of an rsb:select. The constructor checks that the element sits directly
 * under rsb:select and reads its value and match attributes. matches then tests a string against
 * the evaluated value by equality, glob or regular expression. When interpreted, visit runs the
 * child nodes. When compiled through compileWithTarget, emitCase writes an if statement that
 * rebuilds a case at run time from the mode and value and runs the children's code if it matches.
 * Compiling a case on its own is rejected.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.regex.Pattern;

/**
 * RSBCaseKeyWord is a fragment of nodes to be tested in rsb:select
 * 
 * A case statement exists within a select statement and matches
 * its value exactly, as a glob or as a regular expression.
 */
public class SwitchCaseTag implements ProfileVisitor {
    /**
     * Set only for regex mode when the value has no formatters; otherwise matches compiles the
     * pattern on each call.
     */
    private Pattern pattern;
    private Expression2 value;
    // 0 = exact, 1 = glob, 2 = regex
    private int matchMode;
    private XmlNode2 element;

    /**
     * Create case from an element.
     * 
     * @param hawkTree
     * @throws SourceError
     */
    public SwitchCaseTag(XmlNode2 hawkTree) throws SourceError {
        this.element = hawkTree;

    	// Defaults
        matchMode = 0;

      	// Must have a parent
        TagHandlerFactory.createHandler(this.element.getParent());
       	// A case placed anywhere other than directly under rsb:select is rejected at load time.
       	if (this.element.getParent().getName().equals("rsb:select") == false) {
       		throw new SourceError("rsb:case", "rsb:case cannot be within " + this.element.getParent().getName() + ".", this.element);
        }
        
        int t = 0;
        for (Enumeration e = this.element.extras.elements(); e.hasMoreElements(); t++) {
            Attribute4 al = (Attribute4) e.nextElement();
            String name = al.getName();
            String aValue = al.getValue();

            // Only value and match are accepted; any other attribute name throws.
            if (name.equals("value")) {
            	value = new Expression2(aValue, this.element);
            } 
            else if (name.equals("match")) 
            {
                if (aValue.equals("exact")) {
                    matchMode = 0;
                }
                else {
	                if (aValue.equals("glob"))
	            		matchMode = 1;
	                else if (aValue.equals("regex"))
	                	matchMode = 2;
	                else
	                    throw new SourceError("rsb:case", "The attribute match can only take the values exact, glob and regex.", this.element);
                }
            }
            else         
                throw new SourceError("rsb:case", "Unknown attribute " + name + ".", this.element);
        }

        // value is required; match defaults to exact.
        if (value == null)
            throw new SourceError("rsb:case", "Attribute value must be specified.", this.element);

        compilePattern();
    }
    
    private void compilePattern() throws SourceError {
        // Only a value without formatters can be evaluated without a context (null here), so only
        // that case is compiled ahead of time. An evaluation error becomes a SourceError tied to
        // this element.
        if (matchMode == 2 && !value.hasFormatters()) {
            try {
                pattern = Pattern.compile(value.evaluate(null));
            }
            catch (FunctionException fe2) {
                throw new SourceError("rsb:case", fe2.getMessage(), element);
            }
        }
    }

    @Override
    public void visit(RequestContext p3) throws FunctionException {
    	p3.flushPending();
        // The children run in document order at this element's depth.
        p3.setLevel(element.depth);
        
        for (Enumeration e = element.getChildren().elements(); e.hasMoreElements();) {
            ProfileVisitor visitor = (ProfileVisitor)((XmlNode2)e.nextElement()).userData;
            if (visitor != null)
               visitor.visit(p3);
        }
    }
    
    /**
     * matches
     * @param val
     * @param cx
     * @return
     */
    public boolean matches(String val, RequestContext cx) throws FunctionException {
        switch (matchMode) {
            case 0:
                // Exact mode compares the whole string with the value as evaluated against the
                // given context.
                if (val.equals(value.evaluate(cx))) {
                	return true;
                }
                else {
               		return false;
                }
            case 1:
                return WildcardMatcher.matchGlob(val, value.evaluate(cx));
            case 2: {
                Pattern p = pattern;
                // Falls back to compiling per call when the value depends on the context or no
                // pattern was compiled ahead of time.
                if (value.hasFormatters() || p == null) {
                    p = Pattern.compile(value.evaluate(cx));
                }

                // find succeeds on a match anywhere in the string, so the pattern "ab" matches
                // "xaby"; anchors are needed to match the whole string.
                return p.matcher(val).find(); 
            }
        }
        
       	// A mode outside 0–2 never matches.
       	return false;
    }

    
    /**
     * Constructor used by handler factory
     */
    public SwitchCaseTag(int matchMode, String value) throws SourceError {
        // Used by generated code, which passes the mode number and value text that emitCase wrote
        // out.
        this.matchMode = matchMode;
        if (value != null)
            this.value = new Expression2(value, null);

        compilePattern();
    }

    /**
     * doCompile
     */
	@Override
	public void visit(CodeWriter cgb1) throws FunctionException {
        if (cgb1 instanceof CodeBuilder) {
	        CodeBuilder cg1 = (CodeBuilder)cgb1;
	        rejectCompile(cg1);
        }
        else
            cgb1.unsupported("rsb:case");
    }

	/**
	 * A case is only compiled as part of its select.
	 */
	private void rejectCompile(CodeBuilder cg) throws FunctionException {
	    // Always throws, since a case needs its select's compare and result variables.
	    throw new FunctionException("rsb:compile", "RSBCaseKeyWord only should be compiled via RSBSelectKeyWord.");
	}
	
	/**
	 * condVar names the variable holding the select's value. resultVar1 may be null, in which case
	 * no flag is set.
	 */
	public void compileWithTarget(CodeWriter cgb1, String condVar, String resultVar1) throws FunctionException {
        if (cgb1 instanceof CodeBuilder) {
            CodeBuilder cg1 = (CodeBuilder)cgb1;
            emitCase(cg1, condVar, resultVar1);
        }
        else
            cgb1.unsupported("rsb:case");
    }
    
	private void emitCase(CodeBuilder cg, String compareVar, String resultVar1) throws FunctionException {
        cg.appendCall("rsb:case").newline();
        cg.append2("if (");
        // The generated condition rebuilds a case from the mode and value and calls matches with
        // condVar and the context variable.
        cg.appendConstructor("RSBCaseKeyWord", Integer.valueOf(matchMode), value).appendFormatted(".matches({0}, {1})) ", compareVar, cg.getContextVariable()).append2("{").newline().indent();

        for (Enumeration e = this.element.getChildren().elements(); e.hasMoreElements();) {
            ProfileVisitor visitor = (ProfileVisitor)((XmlNode2)e.nextElement()).userData;
            if (visitor != null)
                visitor.visit(cg);
        }

        // When a result variable is given, the generated code sets it to true after the children
        // run, recording that this case was taken.
        if (resultVar1 != null)
            cg.appendFormatted("{0} = true", new String[] { resultVar1 }).endStatement();

        cg.outdent().append2("}").newline();
    }
}
