package GardeZa;

/**
 * Writes the Java source of a compiled script: the constructor calls of the keyword classes, and
 * variables set to them, on Visitor2's buffer, indentation and scoped names.
 */
public abstract class CodeWriter extends ClassNameUtil {

    /**
     * Declares a variable of the type, named after it, set to a new instance built with the
     * arguments; returns the variable's name.
     */
    public String declareVariable(String type, Object... args)
        throws ApiException2 {
        String name = newVariable(toIdentifier(type));
        buffer.append(type)
            .append(" ")
            .append(name)
            .append(" = ");
        appendCall(type, args);

        return name;
    }

    public String declareConstruct(String type, Object... args) throws ApiException2 { return declareVariable(type, args); }

    public String createInstance(String type, Object... args) throws ApiException2 { return declareVariable(type, args); }

    /**
     * Writes "new Type(args)" ("this(...)" and "super(...)" take no "new"). Texts and expressions
     * are written as string literals, except the calls getFileBeingParsed() and
     * getWorkingDirectory(); booleans as true and false; a TextHolder's text as code; numbers as
     * they are; null as null.
     */
    public CodeWriter appendCall(String type, Object... args) {
        if (!type.equals("this") && !type.equals("super")) {
            buffer.append("new ");
        }

        buffer.append(type)
            .append("(");

        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    buffer.append(", ");
                }

                Object arg = args[i];

                if (arg == null) {
                    buffer.append("null");
                } else if (arg instanceof Boolean) {
                    append(arg.toString().toLowerCase());
                } else if (arg instanceof TextHolder) {
                    append(((TextHolder) arg).getValue());
                } else if (arg instanceof Number) {
                    buffer.append(arg);
                } else {
                    String s = arg.toString();
                    if (s.equals("getFileBeingParsed()") || s.equals("getWorkingDirectory()")) {
                        append(s);
                    } else {
                        appendLiteral(s);
                    }
                }
            }
        }

        buffer.append(")");

        return this;
    }

    public CodeWriter writeNew(String type, Object... args) { return appendCall(type, args); }

    public CodeWriter newObject(String type, Object... args) { return appendCall(type, args); }

    public CodeWriter writeArgs(String type, Object... args) { return appendCall(type, args); }

    public CodeWriter appendArgs(String type, Object... args) { return appendCall(type, args); }

    public CodeWriter writeArguments(String type, Object... args) { return appendCall(type, args); }

    public CodeWriter appendArguments(String type, Object... args) { return appendCall(type, args); }

    public CodeWriter writeExpressions(String type, Object... args) { return appendCall(type, args); }

    public CodeWriter writeInstance(String type, Object... args) { return appendCall(type, args); }

    public CodeWriter writeConstruct(String type, Object... args) { return appendCall(type, args); }

    public CodeWriter writeCall(String type, Object... args) { return appendCall(type, args); }

    /**
     * Marks where the following code comes from: a comment with the qualified tag name of the
     * script element, as "rsb:case" (the caller ends the line).
     */
    public Visitor2 writeLocation(Element element) {
        return comment(element.getQualifiedName());
    }

    public Visitor2 markSource(Element element) { return writeLocation(element); }

    public Visitor2 writeHeader(Element element) { return writeLocation(element); }

    public Visitor2 appendElement(Element element) { return writeLocation(element); }

    public Visitor2 location(Element element) { return writeLocation(element); }

    public Visitor2 writeComment(Element element) { return writeLocation(element); }
}
