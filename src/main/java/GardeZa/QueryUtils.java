package GardeZa;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Provides utility functions for parsing queries during their preparation.
 */
class QueryUtils {

    /**
     * Advances the tokenizer to (and returns) the next significant token.
     *
     * @param tk
     *            The tokenizer.
     * @return The next significant token.
     */
    public static Token nextSignificantToken(SqlTokenizer tk) throws Exception {
        // Returns the first token that is not a comment and is not marked ignored; a comment
        // starting with "!" is returned as well. Returns Token.END when the tokenizer runs out.
        while (!tk.isReady()) {
            Token tok = tk.fetchPrevious();
            if (isBangComment(tok)) {
                return tok;
            } else if ((tok.type != TokenType.Comment)
                    && !tk.getCurrent().ignored) {
                return tok;
            }
        }
        return Token.END;
    }

    public static void skipAll(SqlTokenizer tk) throws Exception {
        // Consumes all remaining tokens unless the current token is already END.
        if (tk.getCurrent() != Token.END) {
            // finds end
            while (!tk.isReady()) {
                nextSignificantToken(tk);
            }
        }
    }

    /**
     * Advances the tokenizer to the next significant token and returns its text.
     *
     * @param tk
     *            The tokenizer.
     * @return The text of the next significant token.
     */
    public static String nextTokenText(SqlTokenizer tk) throws Exception {
        Token tok = nextSignificantToken(tk);
        // Since nextSignificantToken returns Token.END rather than null when input runs out, the
        // result then is the text of END.
        return tok == null ? "" : tok.text;
    }

    /**
     * Skips the comment tokens that follow.
     *
     * @param tk
     *            The tokenizer.
     */
    public static void skipComments(SqlTokenizer tk) throws Exception {
        // Looks at the next token without consuming it and consumes only while that token is a
        // comment.
        while (!tk.isReady()&& tk.fetchNext().type ==
                TokenType.Comment) {
            tk.fetchPrevious();
        }
    }

    /**
     * Advances the tokenizer and returns the text of its next non-comment
     * token, or null if there is none.
     *
     * @param tk
     *            The tokenizer.
     * @param force
     *            Not used.
     * @return The text of the next non-comment token.
     */
    public static String nextNonCommentText(SqlTokenizer tk, boolean force)
            throws Exception {

        Token tok;
        while (!tk.isReady()) {
            tok = tk.fetchPrevious();
            if (tok.type != TokenType.Comment) {
                return tok.text;
            }
        }
        // Returns null, not an empty string, when only comments remain.
        return null;
    }

    /**
     * Compares <value> to <pattern> using SQL LIKE semantics.
     */
    public static boolean likeMatch(final String pattern, String value) {
        // The pattern is anchored at both ends, so the whole value must match; "%" becomes ".*"
        // and "_" becomes ".", and a backslash makes the following "%" or "_" literal.
        final StringBuilder regex = new StringBuilder();
        regex.append("^");

        boolean escaped = false;
        final char escape = '\\';
        // Only these characters are escaped for the regex; others such as "." "*" "+" "{" "|" pass
        // through with their regex meaning, and an invalid regex simply yields false.
        final String nonescapable = "-$^[]()?";
        for (int i = 0; i < pattern.length(); i++) {
            final char c = pattern.charAt(i);
            final boolean wasEscaped = escaped;
            // A backslash that itself follows a backslash is written out as a literal character
            // instead of starting a new escape.
            escaped = escaped == false && c == escape;
            if (!escaped) {
                if (!wasEscaped && c == '%') {
                    regex.append(".*");
                } else if (!wasEscaped && c == '_') {
                    regex.append(".");
                } else {
                    if (nonescapable.indexOf(c) > -1) {
                        regex.append('\\');
                    }
                    regex.append(c);
                }
            }
        }
        regex.append("$");

        try {
            return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE)
                    .matcher(value).matches();
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Collects all entries of <list> with value of property <property> matching
     * <filter>.
     *
     * @param list
     *            The input list.
     * @param property
     *            The property of the entries.
     * @param filter
     *            The condition to match.
     * @param result
     *            The result vector.
     */
    public static void collectMatching(ConnectionSettings4[] list, String property,
                                       BaseExpression filter, Vector result) throws ApiException2 {
        if (list != null) {
            try {
                String collation = null;
                // When the filter is a comparison whose left operand has no string value, each
                // entry is matched on the given property alone; otherwise the column named in the
                // expression is used.
                if (filter instanceof ComparisonExpression) {
                    collation = ((ComparisonExpression) filter)
                            .getLeftOperand().getValue().getString(null);
                }

                for (int i = 0; i < list.length; i++) {
                    boolean matched;
                    // A null filter accepts every entry.
                    if (filter == null) {
                        matched = true;
                    } else {
                        final ConnectionSettings4 row = list[i];
                        if (filter instanceof ComparisonExpression
                                && collation == null) {
                            final String value = row
                                    .getProperty(property);
                            matched = matches5(filter, value);
                        } else {
                            matched = matches4(filter, row, property);
                        }
                    }
                    if (matched) {
                        result.add(list[i]);
                    }
                }
            } catch (final Exception e) {
                // Any failure during matching is rethrown as an ApiException2 with code
                // "Connection".
                throw new ApiException2("Connection", StringUtil
                        .getErrorMessage(e));
            }
        }
    }

    /**
     * Collects all items of <list> matching <filter>.
     *
     * @param list
     *            The input list.
     * @param filter
     *            The filter to match.
     * @param result
     *            The result vector.
     */
    public static void collectNames(String[] list, BaseExpression filter,
                                    Vector result) throws ApiException2 {
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                String name = list[i];
                // Each name is tested directly against the filter's right operand text.
                if (matches5(filter, name)) {
                    result.add(name);
                }
            }
        }
    }

    /**
     * Evaluate WHERE clause on value.
     *
     * @param expr
     *            The filter expression.
     */
    public static boolean matchesFilter(Node expr, String value, Statement2 stmt) {
        // Only EQUAL and LIKE comparisons can match here; equality ignores case. Nodes that are
        // neither comparisons nor AND/OR expressions always match.
        if (expr instanceof ComparisonExpression) {
            ComparisonExpression rel = (ComparisonExpression) expr;
            String sval = getValueText(rel, stmt);
            if (rel.getCompareOperator() == CompareOperator.EQUAL) {
                return (value.equalsIgnoreCase(sval));
            } else if (rel.getCompareOperator() == CompareOperator.LIKE) {
                return likeMatch(sval, value);
            } else {
                return false;
            }
        } else if (expr instanceof LogicalExpression) {
            LogicalExpression le = (LogicalExpression) expr;
            if (le.getOperator() == LogicalOperator.And) {
                return matchesFilter(le.getLeft(), value, stmt)
                        && matchesFilter(le.getRight(), value, stmt);
            } else if (le.getOperator() == LogicalOperator.Or) {
                return matchesFilter(le.getLeft(), value, stmt)
                        || matchesFilter(le.getRight(), value, stmt);
            }
            return false;
        }
        return true;
    }

    public static boolean matches5(BaseExpression filter, String v) {
        return matchesFilter(filter, v, null);
    }

    public static boolean matches4(BaseExpression filter, ConnectionSettings4 row,
                                   String col) {
        return matchesRow(filter, row, col, null);
    }

    public static boolean matchesRow(Node expr, ConnectionSettings4 row, String col, Statement2 stmt) {
        if (expr instanceof ComparisonExpression) {
            final ComparisonExpression rel = (ComparisonExpression) expr;

            // Find column value
            String value = "";
            try {
                if (rel.getLeftOperand() instanceof TypedFunctionItem) {
                    value = row
                            .getProperty(rel.getLeftName());
                } else if (rel.getRightOperand() instanceof TypedFunctionItem) {
                    value = row
                            .getProperty(rel.getRightName());
                }
                // When the referenced column is missing or empty, the value of the default column
                // is used instead.
                if (StringUtil.isEmpty(value)) {
                    value = row.getProperty(col);
                }
                if (value == null) {
                    return false;
                }
            } catch (final Exception e) {
                return false;
            }
            final String compareValue = getValueText(rel, stmt);
            if (rel.getCompareOperator() == CompareOperator.EQUAL) {
                // A row without any value has already been skipped after the lookup.
                return (value.equalsIgnoreCase(compareValue));
            } else if (rel.getCompareOperator() == CompareOperator.NOT_EQUAL) {
                return (!value.equalsIgnoreCase(compareValue));
            } else if (rel.getCompareOperator() == CompareOperator.LIKE) {
                return likeMatch(compareValue, value);
            } else {
                return false;
            }
        } else if (expr instanceof LogicalExpression) {
            final LogicalExpression le = (LogicalExpression) expr;
            if (le.getOperator() == LogicalOperator.And) {
                return matchesRow(le.getLeft(), row, col, stmt)
                        && matchesRow(le.getRight(), row, col, stmt);
            } else if (le.getOperator() == LogicalOperator.Or) {
                return matchesRow(le.getLeft(), row, col, stmt)
                        || matchesRow(le.getRight(), row, col, stmt);
            }
            return false;
        }
        return true;
    }

    public static String findValue(Node expr, String col, Statement2 stmt) {
        if (expr == null || col == null) {
            return null;
        }
        if (expr instanceof ComparisonExpression) {
            final ComparisonExpression rel = (ComparisonExpression) expr;
            // The left operand is assumed to be a NamedEntity; the first comparison found in a
            // left-to-right search whose column name matches wins.
            String name = ((NamedEntity) rel.getLeftOperand()).getPrimaryName();
            if (col.equalsIgnoreCase(name)) {
                return getValueText(rel, stmt);
            }
        } else if (expr instanceof LogicalExpression) {
            final LogicalExpression le = (LogicalExpression) expr;
            String value = findValue(le.getLeft(), col, stmt);
            if (value != null) {
                return value;
            }
            value = findValue(le.getRight(), col, stmt);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * 'Stringifies' the param value.
     */
    public static String getValueText(ComparisonExpression rel, Object st) {
        String s = "";
        try {
            if (rel != null && rel.getRightOperand() != null) {
                // The right operand's value is used as text; any failure leaves the empty string.
                s = rel.getRightOperand().getValue().getString("");
            }
        } catch (Exception e) {
            // Ignored
        }
        return s;
    }

    /**
     * Splits SchemaName.TableName in array of SchemaName, TableName.
     */
    public static String[] splitQualifiedName(String qname) {
        // The split is at the last dot, so "a.b.c" gives "a.b" and "c".
        final int dotPos = qname.lastIndexOf(".");
        if (dotPos > -1) {
            return new String[] { qname.substring(0, dotPos),
                    qname.substring(dotPos + 1, qname.length()) };
        } else {
            return new String[] { qname };
        }
    }

    /**
     * Resolves the schema and table name from a name like 'table',
     * 'schema.table' or 'schema.part.part'. A two part name whose first part
     * is neither one of the given schemas nor INFORMATION_SCHEMA gets the
     * default schema.
     */
    public static String[] resolveQualifiedName(String qname,
                                                String[] customSchemas, String defaultPrefix) {
        String[] pair = new String[2];
        if (qname != null && qname.length() > 0) {
            String[] tok = qname.split("\\.");
            String schema;
            String name;
            // With three parts the last two form the name, so "s.x.y" gives schema "s" and name
            // "x.y". With more than three parts the whole text is the name and the schema is null.
            if (tok.length == 3) {
                schema = tok[0];
                name = tok[1] + "." + tok[2];
            } else if (tok.length == 2) {
                // An unknown first part is taken as part of the name: with default "main",
                // "foo.bar" becomes schema "main" and name "foo.bar".
                if (!containsIgnoreCase(customSchemas, tok[0])
                        && !"INFORMATION_SCHEMA".equalsIgnoreCase(tok[0])) {
                    schema = defaultPrefix;
                    name = tok[0] + "." + tok[1];
                } else {
                    schema = tok[0];
                    name = tok[1];
                }
            } else {
                schema = null;
                name = qname;
            }

            pair[0] = schema;
            pair[1] = name;
        }
        // For a null or empty name both entries remain null.
        return pair;
    }

    /**
     * Return true for String array contains value ignore case (equalIgnoreCase()).
     */
    private static boolean containsIgnoreCase(String[] v, String val) {
        for (int i = 0; v != null && i < v.length; i++) {
            if (v[i] != null && v[i].equalsIgnoreCase(val)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBangComment(Token tok) {
        return ((tok.type == TokenType.Comment)
                && tok.text.startsWith("!"));
    }

}
