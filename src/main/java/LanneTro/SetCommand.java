/*
 * Parses a SQL SET statement into parallel arrays of scope, name and value, one entry per
 * comma-separated assignment; a statement with none is a syntax error. Parsing runs once in the
 * constructor, and the arrays are read through the indexed getters. Clones share the same arrays.
 * The code uses getFirstResult to look at the next token and getSecondResult to consume it, and
 * treats isValid returning true as the end of the tokens.
 */
package LanneTro;

import java.util.Vector;

class SetCommand extends AbstractStatement {
    /**
     * Scope keywords accepted before a variable; a matching keyword is consumed and stored in
     * upper case.
     */
    private static String[] SCOPE_NAMES = { "GLOBAL", "SESSION", "LOCAL" };

    private String[] scopes;
    private String[] names;
    private String[] values;
    private int count = 0;

    public SetCommand(KeyedHasher tokenizer, ParentContext parent) throws Exception {
        super(parent);

        tokenizer.update("SET");
        tokenizer.getSecondResult();
        parseAssignments(tokenizer);
        if(count == 0) ErrorReporter.raise("sqlSyntaxException", "Syntax error.", new Object[0]);
    }

    private SetCommand() {
        super(null);
    }

    @Override
    public void accept(ElementVisitor catalog) throws Exception {
    }

    private void parseAssignments(KeyedHasher tokenizer) throws Exception {
        String s = tokenizer.getOutput().text;

        if(s.equalsIgnoreCase("OPTION")) {
            s = tokenizer.getSecondResult().text;
        }

        Vector scopes = new Vector();
        Vector names = new Vector();
        Vector values = new Vector();

        while(!tokenizer.isValid()) {
            int x;
            String scope = null;
            String name = null;
            String value = null;

            for(x = 0; x < SetCommand.SCOPE_NAMES.length; x++) {
                if(s.equalsIgnoreCase(SetCommand.SCOPE_NAMES[x])) {
                    s = tokenizer.getSecondResult().text;
                    scope = SetCommand.SCOPE_NAMES[x].toUpperCase();
                }
            }

            // Set when the value is read by the branch itself rather than after an '='
            boolean override = false;

            // @@name sets only the name, while @@GLOBAL.x sets scope GLOBAL and name x. With more
            // than two dotted parts, only the first part becomes the name.
            if(s.startsWith("@@") && s.length() > 2) {
                String key = s.substring(2);
                if(key.contains(".")) {
                    String[] suffix = key.split("\\.");
                    if(suffix.length == 2) {
                        scope = suffix[0].toUpperCase();
                        name = suffix[1];
                    }
                    else
                        name = suffix[0];
                }
                else {
                    name = key;
                }
            }
            else if(s.startsWith("@") && s.length() > 1) {
                // A user variable such as @v gets the scope "@".
                scope = "@";
                name = s.substring(1);
            }
            else if(s.equalsIgnoreCase("CHARACTER")) {
                // If CHARACTER is not followed by SET, the name stays null and the assignment ends
                // in a syntax error.
                if(tokenizer.getSecondResult().text.equalsIgnoreCase("SET")) {
                    override = true;
                    name = "CHARACTER SET";
                    MetadataBinder.collectComments(this, tokenizer);
                    value = tokenizer.getSecondResult().text;
                }
            }
            else if(s.equalsIgnoreCase("NAMES")) {
                // NAMES takes a character set and an optional COLLATE clause, joined with a dot,
                // so NAMES utf8 COLLATE utf8_bin gives "utf8.utf8_bin".
                override = true;
                name = "NAMES";
                MetadataBinder.collectComments(this, tokenizer);
                String cs = tokenizer.getSecondResult().text;
                if(!tokenizer.isValid() && tokenizer.getFirstResult().text.equalsIgnoreCase("COLLATE")) {
                    tokenizer.getSecondResult();
                    MetadataBinder.collectComments(this, tokenizer);
                    String collation = tokenizer.getSecondResult().text;
                    value = cs + "." + collation;
                }
                else
                    value = cs;
            }
            else if(s.equalsIgnoreCase("TRANSACTION")) {
                // Every token after TRANSACTION is consumed and ignored, so it is always the last
                // assignment and its value is empty.
                name = "TRANSACTION";
                value = "";
                override = true;
                while(!tokenizer.isValid()) {
                    tokenizer.getSecondResult();
                }
            }
            else if(s.equalsIgnoreCase("ONE_SHOT")) {
                override = true;
            }
            else
                name = s;


            // Any other form needs '=' followed by a value of one token; a missing or different
            // token is a syntax error.
            if(!override) {
                MetadataBinder.collectComments(this, tokenizer);
                String eq2 = tokenizer.getSecondResult().text;
                if(eq2 == null)
                    ErrorReporter.raise("sqlSyntaxException", "Syntax error.", new Object[0]);

                if(!eq2.equals("="))
                    ErrorReporter.raise("sqlSyntaxException", "Syntax error.", new Object[0]);

                MetadataBinder.collectComments(this, tokenizer);
                value = tokenizer.getSecondResult().text;
            }

            if(name == null || value == null)
                ErrorReporter.raise("sqlSyntaxException", "Syntax error.", new Object[0]);

            scopes.add(scope);
            names.add(name);
            values.add(value);

            // Parsing ends at the end of the tokens, or at the first token after an assignment
            // that is not a comma, which is left unconsumed.
            if(tokenizer.isValid())
                break;

            MetadataBinder.collectComments(this, tokenizer);
            String next = tokenizer.getFirstResult().text;

            if(!next.equals(",")) {
                break;
            }

            tokenizer.getSecondResult();
            MetadataBinder.collectComments(this, tokenizer);
            s = tokenizer.getSecondResult().text;
        }

        // Copies the collected vectors into arrays that all have length count.
        count = names.size();
        this.scopes = new String[count];
        this.names = new String[count];
        this.values = new String[count];

        for(int x = 0; x < count; x++) {
            this.scopes[x] = (String) scopes.get(x);
            this.names[x] = (String) names.get(x);
            this.values[x] = (String) values.get(x);
        }
    }

    @Override
    public Object clone() {
        // The private constructor passes a null parent, and copyFrom then fills in the state,
        // sharing the arrays rather than copying them.
        SetCommand stmt = new SetCommand();
        stmt.copyFrom(this);

        return stmt;
    }

    @Override
    protected void copyFrom(AbstractStatement other) {
        super.copyFrom(other);

        SetCommand set = (SetCommand) other;
        scopes = set.scopes;
        names = set.names;
        values = set.values;
        count = set.count;
    }

    public int getCount() {
        return count;
    }

    /**
     * x runs from 0 to getCount() - 1; the scope is null when the assignment named none.
     */
    public String getScope(int x) {
        return scopes[x];
    }

    public String getName(int x) {
        return names[x];
    }

    public String getValue(int x) {
        return values[x];
    }
}
