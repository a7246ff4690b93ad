package LanneTro;

import java.util.HashMap;
import java.util.Vector;

/**
 * A simple utility class for writing pretty-printed code to a buffer, given some simple rules.
 */
public abstract class CodeWriter {
    private static final String INDENT       = "  ";
    private static final String CONTEXT_NAME = "ctx";

    /**
     * Holds all generated text; indent state is tracked separately in count and only applied when
     * newline is called.
     */
    protected StringBuffer buffer = new StringBuffer();
    private   int          count  = 0;

    /**
     * Maps a base name to its current nesting depth: 0 gives the bare name, n gives the name with
     * n appended, a negative value means released.
     */
    private HashMap<String, Integer> varNames = new HashMap<String, Integer>();
    private SettingsStore2           vars     = null;

    /**
     * Constructs a new code writer for the target context.
     */
    public CodeWriter() {
        try {
            // Registers the context variable at depth 0 so getContextVariable works immediately;
            // the name is a non-empty constant, so the exception cannot occur here.
            this.newVariable(CONTEXT_NAME);
        }
        catch (FunctionException e) {
            //Ignored
        }
    }

    /**
     * The language of the writer
     *
     * @return the language name
     */
    public abstract String getLanguage();

    @Override
    public String toString() {
        return buffer.toString();
    }

    /**
     * Indents a block of code by a set-amount of spaces.
     *
     * @return this <b>CodeWriter</b> for tandem usage.
     */
    public CodeWriter indent() {
        // Raises the level for later newlines and also writes one indent at once, so calling it
        // right after newline lines up the current line as well.
        count++;
        buffer.append(INDENT);
        return this;
    }

    /**
     * Puts a block of code into its parent scope by a set-amount of spaces.
     *
     * @return this <b>CodeWriter</b> for tandem usage.
     */
    public CodeWriter outdent() {
        // The level is clamped at zero, so extra outdent calls never make it negative.
        count--;
        if (count < 0)
            count = 0;

        // Check to see if we have outputted an "indent". If did, delete it
        if ((buffer.length() >= INDENT.length()) &&
                 INDENT.equals(buffer.substring(buffer.length() - INDENT.length())))

            // Delete that last nesting indent
            buffer.setLength(buffer.length() - INDENT.length());

        return this;
    }

    public CodeWriter unindent() { return outdent(); }

    /**
     * Spits out a newline and the correct number of indents.
     *
     * @return this <b>CodeWriter</b> for tandem usage.
     */
    public CodeWriter newline() {
        buffer.append(StringUtil.LINE_SEPARATOR);
        for (int i = count; i > 0; i--) {
            buffer.append(INDENT);
        }
        return this;
    }

    public CodeWriter newLine() { return newline(); }

    public CodeWriter beginBlock() { return newline(); }

    public CodeWriter finish() { return newline(); }

    /**
     * Ends a logical statement, with a ";" and a newline.
     *
     * @return this <b>CodeWriter</b> for tandem usage.
     */
    public CodeWriter endStatement() {
        // The newline after ";" writes the current indent, so the next statement starts at the
        // right depth.
        return append2(";").newline();
    }

    public CodeWriter endLine() { return endStatement(); }

    /**
     * Convenience method for appending a literal.
     *
     * @param s The string to append.
     * @return this <b>CodeWriter</b> for tandem usage.
     */
    public CodeWriter append2(String s) {
        if (s != null) {
            buffer.append(s);
        }
        return this;
    }

    public CodeWriter append(String s) { return append2(s); }

    public CodeWriter write(String s) { return append2(s); }

    public CodeWriter declareVariable(String s) { return append2(s); }

    /**
     * Adds a comment line to the code being spit out
     *
     * @param s The string with the comment text
     * @return this <b>CodeWriter</b> for tandem usage.
     */
    public CodeWriter comment(String s) {
        // Every embedded newline starts a new line that begins with "//" again, so a multi-line
        // text stays fully commented out.
        return this.appendEscaped(s == null ? "null" : s, "//", "//", "");
    }

    public CodeWriter appendComment(String s) { return comment(s); }

    /**
     * Appends the source text of an expression as a comment
     *
     * @param expr the expression.
     * @return this <b>CodeWriter</b> for tandem usage.
     */
    public CodeWriter appendExpression(XmlNode2 expr) {
        return comment(expr.handler.getText(expr.start, expr.end));
    }

    public CodeWriter appendLocation(XmlNode2 expr) { return appendExpression(expr); }

    public CodeWriter writeLocation(XmlNode2 expr) { return appendExpression(expr); }

    public CodeWriter sourceLocation(XmlNode2 expr) { return appendExpression(expr); }

    public CodeWriter location(XmlNode2 expr) { return appendExpression(expr); }

    public CodeWriter appendSource(XmlNode2 expr) { return appendExpression(expr); }

    public CodeWriter appendLineInfo(XmlNode2 expr) { return appendExpression(expr); }

    /**
     * Appends a formatted string.
     *
     * @param s    The string to use for formatting.
     * @param args The arguments for the placeholders
     * @return this <b>CodeWriter</b> for tandem usage.
     */
    public CodeWriter appendFormatted(String s, String... args) {
        buffer.append(StringUtil.format(s, args));
        return this;
    }

    public CodeWriter appendFormat(String s, String... args) { return appendFormatted(s, args); }

    public CodeWriter writeFormat(String s, String... args) { return appendFormatted(s, args); }

    /**
     * Appends a string with quotes and a piping structure to concat long strings.
     *
     * @param s The string to append.
     * @return this <b>CodeWriter</b> for tandem usage.
     */
    public CodeWriter appendQuoted(String s) {
        // A text with newlines becomes several quoted pieces joined by "+", for example "a\nb"
        // yields "a\n" then a new line with  + "b".
        return appendEscaped(s, "\"", "  + \"", "\"");
    }

    public CodeWriter appendLiteral(String s) { return appendQuoted(s); }

    /**
     * Convenience method that allows truncating the output.
     * NOTE: Does not check for underflow, so be careful!
     *
     * @param numChars The number of characters to truncate.
     * @return this <b>CodeWriter</b> for tandem usage.
     */
    public CodeWriter truncate(int numChars) {
        // A count larger than the buffer length makes setLength throw; no clamping is done.
        buffer.setLength(buffer.length() - numChars);
        return this;
    }

    public CodeWriter appendMarker(int numChars) { return truncate(numChars); }

    /**
     * Accesses the variable by the given name. Use <code>newVariable</code> if you need to generate a new variable of the same base type.
     *
     * @param basename The base name, such as 'ctx'.
     * @return the current variable name.
     * @throws FunctionException
     */
    public String getVariable(String basename)
        throws FunctionException {
        // A released name (depth below zero) is reported the same as one never created.
        if (StringUtil.isEmpty(basename) || !varNames.containsKey(basename) || varNames.get(basename) < 0) {
            throw new FunctionException("rsb:compile", "Cannot find variable named: " + basename + ".");
        }
        // For example base "ctx" at depth 2 gives "ctx2", and at depth 0 gives "ctx".
        int count = varNames.get(basename);
        if (count > 0) {
            basename = basename + count;
        }
        return basename;
    }

    public String variableName(String basename) throws FunctionException { return getVariable(basename); }

    public String nameOf(String basename) throws FunctionException { return getVariable(basename); }

    /**
     * Creates a variable with the given name. Each call creates a new variable name for the same base name.
     * This is useful for scoped variables.
     *
     * @param basename The base name, such as 'ctx'.
     * @return the new variable name.
     * @throws FunctionException
     */
    public String newVariable(String basename)
        throws FunctionException {
        if (StringUtil.isEmpty(basename)) {
            throw new FunctionException("rsb:compile", "The basename should not be empty.");
        }
        // A first use moves from -1 to 0 and gets the bare name; a released name at -1 starts
        // again at depth 0.
        int count = -1;
        if (varNames.containsKey(basename))
            count = varNames.get(basename);
        varNames.put(basename, count + 1);
        return getVariable(basename);
    }

    public String declareName(String basename) throws FunctionException { return newVariable(basename); }

    public String newVariableName(String basename) throws FunctionException { return newVariable(basename); }

    /**
     * Removes the top level variable with the given basename. This is useful for scoped variables.
     *
     * @param basename The base name, such as 'ctx'.
     * @return the released variable name.
     * @throws FunctionException
     */
    public String releaseVariable(String basename)
        throws FunctionException {
        if (StringUtil.isEmpty(basename)) {
            throw new FunctionException("rsb:compile", "The basename should not be empty.");
        }
        // The name is read before the depth drops, so the caller gets the name that was in use at
        // the top.
        String result   = getVariable(basename);
        int    newCount = varNames.get(basename) - 1;
        varNames.put(basename, newCount);
        return result;
    }

    public String releaseName(String basename) throws FunctionException { return releaseVariable(basename); }

    /**
     * Creates a new context variable name.
     *
     * @return the new context variable name.
     */
    public String newContextVariable() throws FunctionException {
        return newVariable(CONTEXT_NAME);
    }

    public String contextVariable() throws FunctionException { return newContextVariable(); }

    /**
     * Accesses the context variable name.
     *
     * @return the current context variable name.
     */
    public String getContextVariable() throws FunctionException {
        return getVariable(CONTEXT_NAME);
    }

    public String contextName() throws FunctionException { return getContextVariable(); }


    /**
     * Releases the current context variable name.
     *
     * @return the released context variable name.
     */
    public String releaseContextVariable() throws FunctionException {
        return releaseVariable(CONTEXT_NAME);
    }

    public String endMember() throws FunctionException { return releaseContextVariable(); }

    /**
     * Appends the context name to the current buffer
     */
    public CodeWriter appendContext()
        throws FunctionException {
        return append2(getContextVariable());
    }

    public CodeWriter appendContextArgument() throws FunctionException { return appendContext(); }

    public CodeWriter appendContextVariable() throws FunctionException { return appendContext(); }

    public CodeWriter appendInputBlocks() throws FunctionException { return appendContext(); }

    public CodeWriter generateSessionVar() throws FunctionException { return appendContext(); }

    /**
     * Retrieves the variables.
     *
     * @return the settings store, if any
     */
    public SettingsStore2 getVariables() {
        return vars;
    }

    /**
     * Sets the variables used by the code generator.
     *
     * @param vars The variables used to configure the code generator.
     */
    public void setVariables(SettingsStore2 vars) {
        this.vars = vars;
    }

    /**
     * Queries the variables for a boolean value.
     *
     * @param name The name of the property.
     * @param def  The default value.
     * @return The boolean value of the property inside the variables.
     */
    public boolean getBooleanProperty(String name, boolean def)
        throws FunctionException {
        // A missing store, empty name or empty value all fall back to the default; any non-empty
        // value other than "true", in any case, gives false.
        if (vars == null || PatternMatcher2.isEmpty(name) || PatternMatcher2.isEmpty(vars.getStringProperty(name)))
            return def;
        return PatternMatcher2.equalsIgnoreCase(vars.getStringProperty(name), "true");
    }

    /**
     * Queries the variables for a string value.
     *
     * @param name The name of the property.
     * @param def  The default value.
     * @return The String value of the property inside the variables.
     * @throws FunctionException Any trapped exception
     */
    public String getProperty(String name, String def)
        throws FunctionException {
        if (vars == null || PatternMatcher2.isEmpty(name) || PatternMatcher2.isEmpty(vars.getStringProperty(name)))
            return def;
        return vars.getStringProperty(name);
    }

    /**
     * Appends a string with predefined pre and suffix-ed text.
     *
     * @param str        NULL or the string of escapable characters.
     * @param delim      The delimeter used at the start (Ie  ", &amp;quot;, etc)
     * @param continuous The text starting each continued line after a newline
     * @param terminate  The end delimeter, also appended before each newline
     */
    protected CodeWriter appendEscaped(String str, String delim, String continuous, String terminate) {
        // Null is written as the bare literal null without delimiters.
        if (str == null)
            return append2("null");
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
                    // The closing delimiter comes before the line break and the continuation text
                    // after it, so each physical line is a complete fragment.
                    buffer.append("\\n").append(terminate);
                    newline();
                    buffer.append(continuous);
                    break;
                case ('\r'):
                    buffer.append("\\r");
                    break;
                case ('\t'):
                    buffer.append("\\t");
                    break;
                // Quotes and backslashes get a leading backslash; other characters, including
                // non-ASCII, are copied unchanged.
                case ('"'):
                case ('\\'):
                    buffer.append('\\').append(ch);
                    break;
            }
        }
        buffer.append(terminate);
        return this;
    }

    /**
     * Converts the name into something the compiler can use
     *
     * @param name name of the string to convert
     * @return the converted name
     */
    protected static String toIdentifier(String name) {
        // Only ".", ":" and "-" are replaced; other characters that are not allowed in identifiers
        // pass through.
        name = StringUtil.replace(name, ".", "_");
        name = StringUtil.replace(name, ":", "_");
        name = StringUtil.replace(name, "-", "_");
        return name;
    }

    /**
     * Throws a <i>unsupported exception</i> exception for the current language.
     *
     * @param feature Name of the feature to label as unsupported.
     */
    public void unsupported(String feature)
        throws FunctionException {
        throw new FunctionException("rsb:compile", "The " + feature + " is not support in " + getLanguage() + ".");
    }

    public void writeUnsupported(String feature) throws FunctionException { unsupported(feature); }

    // Compiler factory methods ---------------------------------------------------------------------------------------

    /**
     * Generates a code builder instance based on the given language.
     *
     * @param lang The human-facing language name (ie: aspx) for code-generation purposes.
     * @return An instance of the code-builder, based on the language.
     * @throws FunctionException Any language exception
     */
    public static CodeWriter forLanguage(String lang) throws FunctionException {
        // An empty language selects the default writer; language names are matched ignoring case.
        if (StringUtil.isEmpty(lang))
            return new CodeBuilder();
        if (StringUtil.equalsIgnoreCase(lang, "aspx") ||
                StringUtil.equalsIgnoreCase(lang, "asp.net"))
            return new AspxCodeBuilder();
        if (StringUtil.equalsIgnoreCase(lang, "jsp"))
            return new JavaWriter();
        throw new FunctionException("rsb:compile", "Unsupported compile language: " + lang + ".");
    }

    // Helpers ----------------------------------------------------------------------------

    /**
     * Converts a template name into a package name.
     *
     * @param templateName The template filename being encoded at runtime.
     * @return The package name to be used for this compilation unit.
     */
    public static String toJavaPackage(String templateName) {
        return buildPackageName(templateName, false);
    }

    /**
     * Converts a template name into a package name.
     *
     * @param templateName The template filename being encoded at runtime.
     * @param startWithext Whether the package name should start with ext.
     * @return The package name to be used for this compilation unit.
     */
    public static String buildPackageName(String templateName, boolean startWithext) {
        // Both slash styles are turned into backslashes before splitting, so mixed paths split the
        // same way.
        templateName = StringUtil.replace(templateName, "/", "\\"); // Normalize
        String[] folders = StringUtil.split(templateName, true, "\\"); // Find folders

        // Build the package name from the folders, with a fixed prefix
        Vector<String> packageSegments = new Vector<String>();
        if (startWithext) {
            // Both branches add the same prefix, so the flag does not change the result.
            packageSegments.add("rssbus");
        }
        else {
            packageSegments.add("rssbus");
        }
        // The last part is the file name and is left out; ".." drops the last segment, which can
        // also remove the prefix.
        for (int i = 0; i < folders.length - 1; i++) {
            if (folders[i].equals("..")) {
                if (packageSegments.size() > 0)
                    packageSegments.setSize(packageSegments.size() - 1);
            }
            else
                packageSegments.add(toIdentifier(folders[i]));
        }
        // For example "a/b-c/page.rsb" gives "rssbus.a.b_c".
        return StringUtil.join(".", packageSegments.toArray(new String[packageSegments.size()]));
    }

    /**
     * Converts a template name into a class name.
     *
     * @param templateName The template filename being encoded at runtime.
     * @throws FunctionException When the template name can't be used to derive a class name.
     */
    public static String toClassName(String templateName)
        throws FunctionException {
        templateName = StringUtil.replace(templateName, "/", "\\"); // Normalize
        String[] parts = StringUtil.split(templateName, true, "\\");
        // For example "dir/my-page.rsb" gives "my_page_rsb", since the dot is also replaced.
        if (parts.length <= 0)
            throw new FunctionException("", "Cannot get class name from filename: " + templateName);
        return toIdentifier(parts[parts.length - 1]);
    }
}
