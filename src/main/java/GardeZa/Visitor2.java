package GardeZa;

import java.util.HashMap;
import java.util.Vector;

/**
 * Base of the code generators that compile a script into source code: a buffer written with
 * indentation, statements, comments and literals, the scoped names of variables and of the
 * context variable; a generator that cannot write a tag reports it unsupported, and the helpers
 * give the package and class names of a script's compilation unit.
 */
public abstract class Visitor2 {
    private static final String INDENT       = "  ";
    private static final String CONTEXT_NAME = "ctx";

    /**
     * Holds all generated text; the indent level is applied only when newLine is called.
     */
    protected StringBuffer buffer = new StringBuffer();
    private   int          count  = 0;

    /**
     * Maps a base name to its current nesting depth: 0 gives the bare name, n gives the name with
     * n appended, a negative value means released.
     */
    private HashMap<String, Integer> varNames = new HashMap<String, Integer>();

    /**
     * Registers the context variable at depth 0, so the context name can be read at once.
     */
    public Visitor2() {
        varNames.put(CONTEXT_NAME, 0);
    }

    @Override
    public String toString() {
        return buffer.toString();
    }

    /**
     * Raises the level for later lines and writes one indent at once.
     */
    public Visitor2 indent() {
        count++;
        buffer.append(INDENT);
        return this;
    }

    /**
     * Lowers the level (not below zero) and takes back an indent just written.
     */
    public Visitor2 outdent() {
        count--;
        if (count < 0)
            count = 0;

        if ((buffer.length() >= INDENT.length()) &&
                 INDENT.equals(buffer.substring(buffer.length() - INDENT.length())))
            buffer.setLength(buffer.length() - INDENT.length());

        return this;
    }

    public Visitor2 unindent() { return outdent(); }

    /**
     * A line break and the indents of the current level.
     */
    public Visitor2 newLine() {
        buffer.append(StringUtil.NEWLINE);
        for (int i = count; i > 0; i--) {
            buffer.append(INDENT);
        }
        return this;
    }

    /**
     * Ends a statement with ";" and a line break.
     */
    public Visitor2 endStatement() {
        return append(";").newLine();
    }

    public Visitor2 endLine() { return endStatement(); }

    /**
     * A line break, ending the line a tag's location comment (visit) started.
     */
    public Visitor2 end() { return newLine(); }

    public Visitor2 append(String s) {
        if (s != null) {
            buffer.append(s);
        }
        return this;
    }

    public Visitor2 write(String s) { return append(s); }

    /**
     * A comment; each line of the text starts with "//".
     */
    public Visitor2 comment(String s) {
        return appendEscaped(s == null ? "null" : s, "//", "//", "");
    }

    public Visitor2 appendComment(String s) { return comment(s); }

    /**
     * Marks where the following code comes from: a comment with the qualified tag name of the
     * script element (the caller ends the line).
     */
    public Visitor2 visit(Element element) { return comment(element.getQualifiedName()); }

    public Visitor2 appendText(String s) { return comment(s); }

    public Visitor2 beginTag(String s) { return comment(s); }

    public Visitor2 appendFormat(String s, String... args) {
        buffer.append(StringUtil.format(s, args));
        return this;
    }

    /**
     * A string literal; a text with line breaks becomes several literals joined by "+".
     */
    public Visitor2 appendLiteral(String s) {
        return appendEscaped(s, "\"", "  + \"", "\"");
    }

    /**
     * Takes back the last characters written, such as the ")" of a call that gets more arguments.
     */
    public Visitor2 trimEnd(int numChars) {
        buffer.setLength(buffer.length() - numChars);
        return this;
    }

    public Visitor2 appendSpace(int numChars) { return trimEnd(numChars); }

    public Visitor2 pad(int numChars) { return trimEnd(numChars); }

    public Visitor2 appendIndent(int numChars) { return trimEnd(numChars); }

    // Scoped variable names ----------------------------------------------------------------------

    /**
     * The current name of a variable: base "ctx" at depth 2 gives "ctx2", at depth 0 "ctx".
     */
    public String getVariable(String basename)
        throws ApiException2 {
        if (StringUtil.isEmpty(basename) || !varNames.containsKey(basename) || varNames.get(basename) < 0) {
            throw new ApiException2("rsb:compile", "Cannot find variable named: " + basename + ".");
        }
        int depth = varNames.get(basename);
        if (depth > 0) {
            basename = basename + depth;
        }
        return basename;
    }

    public String varName(String basename) throws ApiException2 { return getVariable(basename); }

    public String getLocal(String basename) throws ApiException2 { return getVariable(basename); }

    public String getName(String basename) throws ApiException2 { return getVariable(basename); }

    /**
     * A new name for the base name, one level deeper, for a variable of an inner scope.
     */
    public String newVariable(String basename)
        throws ApiException2 {
        if (StringUtil.isEmpty(basename)) {
            throw new ApiException2("rsb:compile", "The basename should not be empty.");
        }
        int depth = -1;
        if (varNames.containsKey(basename))
            depth = varNames.get(basename);
        varNames.put(basename, depth + 1);
        return getVariable(basename);
    }

    public String declareVar(String basename) throws ApiException2 { return newVariable(basename); }

    public String declareLocal(String basename) throws ApiException2 { return newVariable(basename); }

    public String declareName(String basename) throws ApiException2 { return newVariable(basename); }

    /**
     * Leaves the scope of the innermost variable of the base name; returns the name it had.
     */
    public String releaseVariable(String basename)
        throws ApiException2 {
        if (StringUtil.isEmpty(basename)) {
            throw new ApiException2("rsb:compile", "The basename should not be empty.");
        }
        String result = getVariable(basename);
        varNames.put(basename, varNames.get(basename) - 1);
        return result;
    }

    public String releaseVar(String basename) throws ApiException2 { return releaseVariable(basename); }

    public String releaseLocal(String basename) throws ApiException2 { return releaseVariable(basename); }

    public String releaseName(String basename) throws ApiException2 { return releaseVariable(basename); }

    /**
     * A new context variable, for the parameter of a delegate method.
     */
    public String newContextVariable() throws ApiException2 {
        return newVariable(CONTEXT_NAME);
    }

    public String contextVar() throws ApiException2 { return newContextVariable(); }

    public String contextVariable() throws ApiException2 { return newContextVariable(); }

    public void pushContext() throws ApiException2 { newContextVariable(); }

    /**
     * The current context variable.
     */
    public String getContextVariable() throws ApiException2 {
        return getVariable(CONTEXT_NAME);
    }

    public String getContextName() throws ApiException2 { return getContextVariable(); }

    public String contextName() throws ApiException2 { return getContextVariable(); }

    public String hostVar() throws ApiException2 { return getContextVariable(); }

    /**
     * Leaves the scope of the current context variable, at the end of a delegate method.
     */
    public String releaseContextVariable() throws ApiException2 {
        return releaseVariable(CONTEXT_NAME);
    }

    public String closeScope() throws ApiException2 { return releaseContextVariable(); }

    public String endMethod() throws ApiException2 { return releaseContextVariable(); }

    public String popContext() throws ApiException2 { return releaseContextVariable(); }

    /**
     * Writes the current context variable.
     */
    public Visitor2 appendContext()
        throws ApiException2 {
        return append(getContextVariable());
    }

    public Visitor2 writeContext() throws ApiException2 { return appendContext(); }

    public Visitor2 writeContextName() throws ApiException2 { return appendContext(); }

    public Visitor2 writeContextArgument() throws ApiException2 { return appendContext(); }

    public Visitor2 appendContextParameter() throws ApiException2 { return appendContext(); }

    public Visitor2 flushArgs() throws ApiException2 { return appendContext(); }

    public Visitor2 continueStatement() throws ApiException2 { return appendContext(); }


    /**
     * The name of the generator, for messages.
     */
    public abstract String getTitle();

    /**
     * Throws the error for a tag the generator cannot write.
     *
     * @param feature Name of the feature to label as unsupported.
     */
    public void unsupported(String feature)
        throws ApiException2 {
        throw new ApiException2("rsb:compile", "The " + feature + " is not support in " + getTitle() + ".");
    }

    public void reportUnsupported(String feature) throws ApiException2 { unsupported(feature); }

    public void unsupportedTag(String feature) throws ApiException2 { unsupported(feature); }

    public void visitTag(String feature) throws ApiException2 { unsupported(feature); }

    public void visitKeyword(String feature) throws ApiException2 { unsupported(feature); }

    public void visitElement(String feature) throws ApiException2 { unsupported(feature); }

    /**
     * Converts the name into something the compiler can use: ".", ":" and "-" become "_".
     */
    protected static String toIdentifier(String name) {
        name = StringUtil.replace(name, ".", "_");
        name = StringUtil.replace(name, ":", "_");
        name = StringUtil.replace(name, "-", "_");
        return name;
    }

    /**
     * Converts a template name into a package name: "rssbus" and the folders, so "a/b-c/page.rsb"
     * gives "rssbus.a.b_c"; ".." drops the last segment.
     *
     * @param templateName The template filename.
     * @return The package name to be used for this compilation unit.
     */
    public static String getPackageName(String templateName) {
        templateName = StringUtil.replace(templateName, "/", "\\");
        String[] folders = StringUtil.split(templateName, true, "\\");

        Vector<String> packageSegments = new Vector<String>();
        packageSegments.add("rssbus");
        // The last part is the file name and is left out.
        for (int i = 0; i < folders.length - 1; i++) {
            if (folders[i].equals("..")) {
                if (packageSegments.size() > 0)
                    packageSegments.setSize(packageSegments.size() - 1);
            }
            else
                packageSegments.add(toIdentifier(folders[i]));
        }
        return StringUtil.join(".", packageSegments.toArray(new String[packageSegments.size()]));
    }

    public static String packageNameOf(String templateName) { return getPackageName(templateName); }

    public static String getNamespace(String templateName) { return getPackageName(templateName); }

    /**
     * Converts a template name into a class name: "dir/my-page.rsb" gives "my_page_rsb".
     *
     * @param templateName The template filename.
     * @throws ApiException2 When the template name can't be used to derive a class name.
     */
    public static String getClassName(String templateName)
        throws ApiException2 {
        templateName = StringUtil.replace(templateName, "/", "\\");
        String[] parts = StringUtil.split(templateName, true, "\\");
        if (parts.length <= 0)
            throw new ApiException2("", "Cannot get class name from filename: " + templateName);
        return toIdentifier(parts[parts.length - 1]);
    }

    public static String classNameOf(String templateName) throws ApiException2 { return getClassName(templateName); }

    public static String getLocalName(String templateName) throws ApiException2 { return getClassName(templateName); }

    /**
     * Writes a text between delimiters with Java escapes; at each line break the terminator ends
     * the line and the continuation starts the next. Null is written as null.
     */
    protected Visitor2 appendEscaped(String str, String delim, String continuous, String terminate) {
        if (str == null)
            return append("null");
        buffer.append(delim);
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            switch (ch) {
                default:
                    buffer.append(ch);
                    break;
                case ('\b'):
                    buffer.append("\\b");
                    break;
                case ('\f'):
                    buffer.append("\\f");
                    break;
                case ('\n'):
                    buffer.append("\\n").append(terminate);
                    newLine();
                    buffer.append(continuous);
                    break;
                case ('\r'):
                    buffer.append("\\r");
                    break;
                case ('\t'):
                    buffer.append("\\t");
                    break;
                case ('"'):
                case ('\\'):
                    buffer.append('\\').append(ch);
                    break;
            }
        }
        buffer.append(terminate);
        return this;
    }
}
