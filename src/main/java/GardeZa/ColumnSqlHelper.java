package GardeZa;

import java.util.ArrayList;

/**
 * Shared helpers for parsing SQL type specifications and column definitions.
 */
final class ColumnSqlHelper {

    /**
     * Parses a type specification from the token stream, e.g.:
     *   VARCHAR(255)  →  ("VARCHAR", ["255"])
     *   DECIMAL(15,4) →  ("DECIMAL", ["15", "4"])
     * Handles two-word types when typesCheck provides known type names.
     *
     * @param tok the tokenizer positioned after the column name
     * @param typesCheck known type names (may be null for treat-first-word-as-type)
     */
    public static TypeSpec parseTypeSpec(SqlTokenizer tok, String[] typesCheck)
        throws Exception {

        // fetchPrevious appears to advance the stream and fetchNext to peek, so t is the first
        // word of the type and t2 is only looked at.
        String type = null;
        Token t = tok.fetchPrevious();

        if (typesCheck != null) {
            Token t2 = tok.fetchNext();
            String twoWordKey = null;
            String oneWordKey = null;

            // A two-word key wins at once and consumes the second word, while a one-word match is
            // only remembered, so the last matching one-word key is used if no two-word key
            // matches.
            for (String typeKey : typesCheck) {
                if (typeKey.indexOf(" ") > 0) {
                    if (StringUtil2.matches(typeKey, t.text + " " + t2.text)) {
                        twoWordKey = typeKey;
                        tok.fetchPrevious();
                        break;
                    }
                }
                else if (StringUtil2.matches(t.text, typeKey)) {
                    oneWordKey = typeKey;
                }
            }

            if (twoWordKey != null) {
                type = twoWordKey;
            }
            else if (oneWordKey != null) {
                type = oneWordKey;
            }
        }
        else {
            type = t.text;
        }

        // A null type means typesCheck was given but nothing matched, which throws the same error
        // as a malformed argument list.
        if (type != null) {
            Token t2 = tok.fetchNext();
            ArrayList<String> args = new ArrayList<String>();

            // Arguments are read only when the next token is an opening parenthesis; otherwise the
            // type has no arguments and the peeked token is left in place.
            if (t2.equals("(")) {
                tok.fetchPrevious();

                // Commas are skipped and the loop ends at ")", so DECIMAL(15,4) gives args ["15",
                // "4"]; running out of tokens before ")" throws.
                while (! tok.isReady()) {
                    Token t3 = tok.fetchPrevious();

                    if (t3.type == TokenType.Null) {
                        throw ErrorFactory5.create(
                            "DialectUtilities",
                            "Invalid data type formatter.",
                            new Object[0]);
                    }

                    // Only one comma is skipped per pass, so "(15,,4)" would add "," itself as an
                    // argument.
                    if (t3.equals(",")) {
                        t3 = tok.fetchPrevious();
                    }
                    if (t3.equals(")")) {
                        break;
                    }

                    args.add(t3.text);
                }
            }

            return new TypeSpec(
                type, args.toArray(new String[args.size()]));
        }
        else {
            throw ErrorFactory5.create(
                "DialectUtilities",
                "Invalid data type formatter.",
                new Object[0]);
        }
    }

    /**
     * Formats a type with its arguments: e.g., formatTypeCall("INT", "", "") → "INT",
     * formatTypeCall("VARCHAR", "255", "") → "VARCHAR(255)",
     * formatTypeCall("DECIMAL", "15", "4") → "DECIMAL(15,4)"
     */
    public static String formatTypeCall(String type, String length, String scale) {
        // An empty first argument drops the parentheses even when scale is set, so ("X", "", "4")
        // gives just "X".
        if (StringUtil2.isEmpty(length)) {
            return type;
        }
        if (StringUtil2.isEmpty(scale)) {
            return type + "(" + length + ")";
        }
        return type + "(" + length + "," + scale + ")";
    }

    /**
     * Builds a column definition string: " col_name type(args)", followed by
     * " PRIMARY KEY" for a primary key column.
     */
    public static String buildColumnDef(QueryNode column, IdentifierQuoting dialect) {
        StringBuilder def = new StringBuilder();
        def.append(" ").append(dialect.quote(IdentifierQuoter.escape(column.name, dialect)));
        def.append(" ").append(formatTypeCall(column.typeName, column.length, column.scale));
        if (column.primaryKey) {
            def.append(" PRIMARY KEY");
        }
        return def.toString();
    }

    /**
     * Parses a column definition from the token stream.
     */
    public static QueryNode parseColumnDef(
        SqlTokenizer tok, String[] typesCheck, SqlTranslator mapper)
        throws Exception {

        Token t = tok.fetchPrevious();
        QueryNode column = new QueryNode();

        column.name = ColumnSqlHelper.resolveName(t, mapper);

        TypeSpec typeSpec = parseTypeSpec(tok, typesCheck);

        column.typeName = typeSpec.getName();
        // Only the first two arguments are kept; any third argument is dropped.
        if (typeSpec.getArgs().length >= 1) {
            column.length = typeSpec.getArgs()[0];
        }
        if (typeSpec.getArgs().length >= 2) {
            column.scale = typeSpec.getArgs()[1];
        }
        // PRIMARY is expected to be followed by KEY, and primaryKey is set only after that check.
        if (tok.fetchNext().equals("PRIMARY")) {
            tok.fetchPrevious();
            tok.setLocale("KEY");
            column.primaryKey = true;
        }

        return column;
    }

    /**
     * Resolves a token name through the SqlTranslator, falling back to the token text.
     */
    public static String resolveName(Token t, SqlTranslator mapper) throws Exception {
        String name = null;
        if (mapper != null) {
            name = mapper.formatType(t);
        }
        // An empty mapped name counts as no mapping, so the raw token text is used.
        if (StringUtil2.isEmpty(name)) {
            return t.text;
        }
        return name;
    }

    /**
     * Formats a data type name for the given dialect.
     */
    public static String formatType(String type, IdentifierQuoting dialect) {
        return dialect.quote(
            IdentifierQuoter.escape(type, dialect));
    }
}
