/*
 * Writes constructor-call source text into the buffer inherited from CodeWriter. declareVariable
 * writes the left side of a declaration and then passes its arguments to appendCall. appendCall
 * renders each argument by its runtime type: code, quoted text, keyword or plain text. The two
 * delegating overloads produce the same output, while the single-argument appendCall writes a
 * comment instead of a call.
 */
package LanneTro;

/**
 * Default implementation of {@link CodeWriter}.
 *
 */
class CodeBuilder
    extends CodeWriter {

    @Override
    public String getLanguage() {
        return "Default Code Builder";
    }

    public String declareVariable(String type, Object... args)
        throws FunctionException {
        // The name comes from newVariable applied to an identifier form of the type, so one type
        // string drives both the declared name and the constructed class.
        String name = newVariable(StringUtil.toIdentifier(type));
        buffer.append(type)
            .append(" ")
            .append(name)
            .append(" = ");
        // No terminating semicolon is written here. For example, type Foo with arguments "a" and
        // true gives Foo, a space, the new name, " = new Foo(", the quoted a, ", true)".
        appendCall(type, args);

        return name;
    }

    public CodeWriter appendCall(String type, Object... args) {
        // this(...) and super(...) calls take no 'new'
        if (!type.equals("this") && !type.equals("super")) {
            buffer.append("new ");
        }

        buffer.append(type)
            .append("(");

        // Null or empty arguments leave the parentheses empty.
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    buffer.append(", ");
                }

                Object arg = args[i];

                if (arg == null) {
                    buffer.append("null");

                } else if (arg instanceof String || arg instanceof Expression2) {
                    String s = arg.toString();

                    // these calls are emitted as code, not as string literals
                    if (s.equals("getFileBeingParsed()") || s
                            .equals("getWorkingDirectory()")) {
                        // Only these two exact texts are emitted as code. Every other String or
                        // Expression2 goes through appendQuoted.
                        append2(arg.toString());
                    } else {
                        appendQuoted(arg.toString());
                    }

                } else if (arg instanceof Boolean) {
                    append2(arg.toString().toLowerCase());

                } else if (arg instanceof TextHolder) {
                    // literal code that should not be quoted
                    append2(((TextHolder) arg).text);

                } else {
                    // Any other object, such as a number, is written through its string form
                    // without quoting.
                    buffer.append(arg);
                }
            }
        }

        buffer.append(")");

        // Returns this so that calls can be chained.
        return this;
    }

    public CodeWriter appendArguments(String type, Object... args) { return appendCall(type, args); }

    public CodeWriter appendConstructor(String type, Object... args) { return appendCall(type, args); }

    /**
     * A call with no arguments names a tag: it is written as a comment.
     */
    public CodeWriter appendCall(String tag) { return comment(tag); }
}
