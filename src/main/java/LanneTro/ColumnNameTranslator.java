/*
 * Rewrites the column names of a parsed statement into unique names bounded by a length limit,
 * with optional vowel removal. The constructor builds, per table or schema key, a map from each
 * original column name or alias to its unique replacement, and the overridden rewrite hooks
 * consult that map as the base class calls them. rewriteExpression swaps names on column
 * references and uses inNonColumn to tell a top-level select-list column from one nested in
 * another expression. rewriteTableRef optionally truncates identifiers and records each truncation
 * in generatedNames, which callers read afterwards.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

class ColumnNameTranslator extends QueryRewriter {
    private static final String vowels[] = {"a", "e", "i", "o", "u", "y", "A",
            "E", "I", "O", "U", "Y"};
    private boolean useAlias;
    private boolean caseSensitive;
    private int maxLength;
    private String schemaName;
    /**
     * Key is a table or schema name (params keys as given, statement-derived keys lower-cased);
     * value maps an original column name or alias to its unique replacement.
     */
    private Hashtable<String, Hashtable<String, String>> nameMap;
    /**
     * Maps a lower-cased original column name to an identifier carrying its truncated name; filled
     * only when truncateNames is set.
     */
    private Hashtable<String, SqlIdentifier> generatedNames = new Hashtable<String, SqlIdentifier>();

    // set while rewriting anything other than a plain column reference
    private boolean inNonColumn = false;
    private boolean truncateNames = false;

    public ColumnNameTranslator(Hashtable<String, ColumnSet2> params, AbstractStatement statement,
                                boolean useAlias, String schemaName, CacheOptions options,
                                boolean truncateNames) throws FunctionException {
        // Taken from columnNameIncludeVowels: true keeps vowels when uniqueName shortens names.
        this.caseSensitive = options.columnNameIncludeVowels;
        this.maxLength = options.columnNameMaxSize;
        this.useAlias = useAlias;
        // Must follow the assignments above, because buildNameMap reads caseSensitive, maxLength
        // and useAlias.
        this.nameMap = buildNameMap(params, statement);
        this.schemaName = schemaName;
        this.truncateNames = truncateNames;
    }

    public Hashtable<String, SqlIdentifier> getGeneratedNames() {
        return generatedNames;
    }

    @Override
    protected SqlIdentifier rewriteTableRef(SqlIdentifier identifier)
            throws Exception {
        String columnToCompare;

        // When truncation changes the name, the original is recorded under its lower-cased form so
        // the caller can map back to it.
        if (truncateNames) {
            columnToCompare = trimName(identifier.getColumn());

            if (!StringUtil.areEqual(columnToCompare, identifier.getColumn()) &&
                    !generatedNames.contains(identifier.getColumn().toLowerCase()))
                generatedNames.put(identifier.getColumn().toLowerCase(), new SqlIdentifier(null, schemaName, columnToCompare, null, null, null, null, null));
        } else {
            columnToCompare = identifier.getColumn();
        }

        // Without aliasing, any qualified or truncated reference is rebuilt with schemaName as its
        // second part and the truncated column, and its function argument and parent are rewritten
        // recursively; every other reference goes to the base class.
        if (!useAlias && (!StringUtil.isNullOrEmpty(identifier.getSchema()) ||
                !StringUtil.isNullOrEmpty(identifier.getTable()) || !StringUtil.areEqual(columnToCompare, identifier.getColumn()))) {
            Constraint function = identifier.getFunction();

            if (function != null) {
                function = new Constraint(function.getName(), rewriteTableRef(function.getIdentifier()), function.getArguments(),
                        function.getModifiers(), function.getOptions());
            }

            SqlIdentifier parent = identifier.getParent();

            if (parent != null)
                parent = rewriteTableRef(parent);

            // The alias survives only if the identifier was explicitly renamed.
            if (identifier.isRenamed()) {
                return new SqlIdentifier(null, schemaName, columnToCompare,
                        identifier.getAlias(), function, parent, identifier.getSubquery(), identifier.getSource());
            } else {
                return new SqlIdentifier(null, schemaName, columnToCompare, null,
                        function, parent, identifier.getSubquery(), identifier.getSource());
            }
        }

        return super.rewriteTableRef(identifier);
    }

    @Override
    protected QualifiedObject rewriteExpression(QualifiedObject expr)
            throws Exception {
        // Wildcards fall to the else branch and are left to the base rewriter.
        if (expr instanceof ColumnRef2 && !(expr instanceof WildcardName)) {
            // The lookup key and fallback name are the alias when aliasing is on and the column
            // has a distinct alias, otherwise the column name; an unmapped name keeps this value.
            String newName = expr.hasDistinctAlias() && useAlias ? expr.getAlias()
                    : expr.getName();

            String schemaNam = StringUtil.toLower(expr.getSchemaName());
            // An unqualified column is looked up under the query's lower-cased table name,
            // matching the keys buildNameMap uses for statement columns.
            if (StringUtil.isNullOrEmpty(schemaNam))
                schemaNam = query.getTableName().toLowerCase();

            if (this.nameMap.containsKey(schemaNam)) {
                Hashtable<String, String> names = this.nameMap.get(schemaNam);
                String key = expr.hasDistinctAlias() && useAlias ? expr.getAlias() : expr.getName();
                if (names.containsKey(key))
                    newName = names.get(key);
            }

            // With aliasing, the column keeps its real name and the short name becomes its alias,
            // but only in the select list at top level; anywhere else the alias is dropped.
            if (useAlias) {
                // if the name already matches, no need to change
                if (StringUtil.areEqual(expr.getAlias(), newName))
                    return expr;

                // in the column list, alias the column with the new name
                if (clause == QueryRewriter.Clause.COLUMNS && !inNonColumn)
                    return new ColumnRef2(expr.getSchema(), expr.getName(), newName,
                            expr.getParent());
                else
                    return new ColumnRef2(expr.getSchema(), expr.getName(), expr
                            .getParent());
            } else {
                // Without aliasing, the short name replaces the column name itself and the
                // qualifier's column part is truncated when truncateNames is on; the original
                // alias is kept only in the top-level select list.
                SqlIdentifier schema = trimColumn(expr.getSchema());

                if (clause == QueryRewriter.Clause.COLUMNS && !inNonColumn)
                    return new ColumnRef2(schema, newName, expr.getAlias(), expr
                            .getParent());
                else
                    return new ColumnRef2(schema, newName, expr.getParent());
            }
        } else {
            // Saving and restoring the flag keeps nesting correct: columns inside a function or
            // other expression are marked non-column, and when the outer call returns, the
            // surrounding level sees its own value again.
            boolean wasInNonColumn = inNonColumn;
            inNonColumn = true;
            QualifiedObject rewritten = super.rewriteExpression(expr);
            inNonColumn = wasInNonColumn;
            return rewritten;
        }
    }

    /**
     * Unique names are given first to every column of each supplied table, in column order, then
     * to select-list columns not yet mapped; on a clash uniqueName appends digits, so earlier
     * columns keep the shorter names.
     */
    private Hashtable<String, Hashtable<String, String>> buildNameMap(Hashtable<String, ColumnSet2> tables,
                                                                      AbstractStatement statement) throws FunctionException {
        // the map contains schema-value pairs, which in turn contain
        // column translations
        Hashtable<String, Hashtable<String, String>> map = new Hashtable<String, Hashtable<String, String>>();

        if (tables != null && tables.size() > 0) {
            Enumeration<String> e = tables.keys();
            while (e.hasMoreElements()) {
                String keyName = e.nextElement();
                ColumnSet2 table = tables.get(keyName);
                // column names for the current schema
                java.util.ArrayList<String> names = new java.util.ArrayList<String>();
                // translations of column names for this schema
                Hashtable<String, String> translatedNames = new Hashtable<String, String>();
                map.put(keyName, translatedNames);

                for (int i = 0; i < table.getColumnCount(); i++) {
                    ColumnInfo2 col = table.getColumn(i);
                    String uniqueName = uniqueName(names, col.getName(), maxLength,
                            caseSensitive);
                    names.add(uniqueName);
                    translatedNames.put(col.getName(), uniqueName);
                }
            }
        }

        Hashtable<String, java.util.ArrayList<String>> schemas = new Hashtable<String, java.util.ArrayList<String>>();

        // Statement columns are grouped by lower-cased schema, or by the lower-cased table name
        // when unqualified; for each key the used-name list starts from the names already in the
        // map.
        ExpressionList columns = statement.getColumns();
        for (int j = 0; j < columns.size(); j++) {
            QualifiedObject col = (QualifiedObject) columns.get(j);
            if (col instanceof ColumnRef2 && !(col instanceof WildcardName)) {
                String schema = col.getSchemaName();
                String schemaKey;

                if (StringUtil.isNullOrEmpty(schema))
                    schemaKey = statement.getTableName().toLowerCase();
                else
                    schemaKey = schema.toLowerCase();

                java.util.ArrayList<String> names;
                Hashtable<String, String> translatedNames;

                // A schema filled from tables keeps its map, and its names are taken as used.
                if (schemas.containsKey(schemaKey)) {
                    names = schemas.get(schemaKey);
                    translatedNames = map
                            .get(schemaKey);
                } else {
                    translatedNames = map.get(schemaKey);
                    if (translatedNames == null) {
                        translatedNames = new Hashtable<String, String>();
                        map.put(schemaKey, translatedNames);
                    }
                    names = new java.util.ArrayList<String>(translatedNames.values());
                    schemas.put(schemaKey, names);
                }

                // An alias gets a fresh unique name each time it appears, replacing any earlier
                // mapping, while a plain column name is mapped only once.
                if (col.hasDistinctAlias() && useAlias) {
                    String uniqueName = uniqueName(names, col.getAlias(),
                            maxLength, caseSensitive);
                    names.add(uniqueName);
                    translatedNames.put(col.getAlias(), uniqueName);
                } else {
                    // don't need to handle an alias
                    if (!translatedNames.containsKey(col.getName())) {
                        String uniqueName = uniqueName(names, col.getName(),
                                maxLength, caseSensitive);
                        names.add(uniqueName);
                        translatedNames.put(col.getName(), uniqueName);
                    }
                }
            }
        }

        return map;
    }

    /**
     * Returns name unchanged unless truncation is on, maxLength is positive and the name is at
     * least maxLength long. Text after the last underscore is kept when it fits: maxLength 10 and
     * customer_address_id give custome_id. The cut point, maxLength minus the tail length, never
     * exceeds the underscore position because the name is at least maxLength long. Otherwise the
     * first maxLength characters are kept.
     */
    private String trimName(String name) {
        String result = name;
        if (truncateNames && maxLength > 0 && result.length() >= maxLength) {
            if (name.lastIndexOf('_') > 0 && name.length() - name.lastIndexOf('_') <= maxLength) {
                String suffix = name.substring(0, name.lastIndexOf('_'));
                String end = name.substring(name.lastIndexOf('_'));
                result = suffix.substring(0, maxLength - end.length()) + end;
            } else {
                result = name.substring(0, maxLength);
            }
        }

        return result;
    }

    /**
     * Rebuilds the qualifier only when truncation changes its column part, keeping the alias only
     * if it was renamed; null and unchanged qualifiers are returned as given.
     */
    private SqlIdentifier trimColumn(SqlIdentifier schema) {
        SqlIdentifier result = schema;

        if (schema != null) {
            String newColumn = trimName(schema.getColumn());

            if (!StringUtil.areEqual(newColumn, schema.getColumn())) {
                if (schema.isRenamed()) {
                    result = new SqlIdentifier(schema.getSchema(), schema.getTable(), newColumn, schema.getAlias(),
                            schema.getFunction(), schema.getParent(), schema.getSubquery(), schema.getSource());
                } else {
                    result = new SqlIdentifier(schema.getSchema(), schema.getTable(), newColumn,
                            null, schema.getFunction(), schema.getParent(), schema.getSubquery(), schema.getSource());
                }
            }
        }

        return result;
    }

    /**
     * Create a unique sql name
     *
     * @param names         The names that already exist
     * @param name          the name which may require uniqueness
     * @param maxLen        the maximum length of the name, or -1 for no limit
     * @param caseSensitive false if vowels are to be removed
     * @return the unique name
     * @throws FunctionException if no unique name fits
     */
    static String uniqueName(java.util.ArrayList<String> names,
                                     String name, int maxLen, boolean caseSensitive)
            throws FunctionException {
        // remove vowels unless they are to be kept
        String newName = name;

        // Vowel removal, y included, happens before the length cut, so customer becomes cstmr.
        if (!caseSensitive)
            for (String vowel : vowels)
                newName = newName.replace(vowel, "");

        // max length of a name
        if (maxLen != -1 && newName.length() > maxLen - 1) {
            newName = newName.substring(0, maxLen - 1);
        }

        // With maxLen -1 there is no limit, so idx starts at Integer.MAX_VALUE.
        int limit = maxLen != -1 ? maxLen - 1 : Integer.MAX_VALUE;
        int idx = limit;

        // Example: with maxLen 6 and cstmr already taken, idx drops to 4, the base becomes cstm,
        // and cstm0 is free, so it is returned. If every suffix that fits is taken, the pass ends
        // with the bare shortened base, which is returned if free or shortened again on the next
        // pass.
        while (nameExists(names, newName)) {
            // Once idx reaches zero no base remains, so the clash cannot be resolved and an
            // exception is thrown.
            if (idx > 0) {
                idx--;
                // Each pass shortens the base by one more char and tries suffixes of up to
                // limit-idx digits; e.g. maxLen 10, idx 7 allows "0".."99".
                newName = newName.substring(0, Math.min(idx, newName.length()));

                // try numeric suffixes that fit in the space freed after idx
                for (int nextIdx = 0; (limit - idx) >= (nextIdx + "")
                        .length(); nextIdx++) {
                    if (!nameExists(names, newName + nextIdx)) {
                        newName += nextIdx;
                        break;
                    }

                }
            } else
                throw Messages2.createException(
                        "CacheSqlModified",
                        "The column [{0}] could not be trimmed to the max column size without conflicting with other columns",
                        new Object[]{name});
        }

        return newName;
    }

    /**
     * Linear scan over names, comparing each with StringUtil.areEqual.
     */
    private static boolean nameExists(java.util.ArrayList<String> names, String newName) {
        for (int i = 0; i < names.size(); i++)
            if (StringUtil.areEqual(newName, names.get(i)))
                return true;
        return false;
    }
}
