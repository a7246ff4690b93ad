/*
 * Runs a parsed SQL statement against Redis through one subclass per statement kind. createHandler
 * chooses the subclass by command type and by whether the upper-cased table name is registered in
 * the reader's definedTables or patternTables. fetchResult first walks the WHERE tree so that each
 * = comparison reaches processEntry, then asks listKeys for the keys to read. It looks up each
 * key's Redis type with a TYPE command. A key of type none is used as a SCAN pattern, and any
 * other key goes straight to applyTypedValue. Every subclass adds its output to one shared
 * RedisCommandGroup.
 */
package LanneTro;

import java.util.List;

abstract class RedisStatementHandler {
    /**
     * These codes match the names typeCodeOf accepts; NONE_TYPE is protected because it only
     * steers a key to scanInto.
     */
    public static final int STRING_TYPE = 1;
    public static final int HASH_TYPE = 2;
    public static final int LIST_TYPE = 3;
    public static final int SET_TYPE = 4;
    public static final int ZSET_TYPE = 5;
    protected static final int NONE_TYPE = 6;
    protected ColumnSet2 context;
    protected RedisClient session;
    /**
     * Taken from the session once, at construction.
     */
    protected Reader2 reader;

    protected RedisStatementHandler(RedisClient session, ColumnSet2 context) {
        this.context = context;
        this.session = session;
        this.reader = session.getReader();
    }

    public static RedisStatementHandler createHandler(SqlStatement query, RedisClient session, ColumnSet2 context) throws FunctionException {
        CommandType type = query.getType();

        // The lookup uses the upper-cased name, so both maps need upper-case keys for a match.
        String name = query.getParsed().getTableName().toUpperCase();

        if (session.getReader().definedTables.containsKey(name) || session.getReader().patternTables.containsKey(name)) {

            // On both branches, any command type other than SELECT, INSERT, UPDATE or DELETE
            // throws "Not Implemented".
            if (type == CommandType.SELECT)
                return new CachedSelectHandler(query.getSelect(), session, context);
            else if (type == CommandType.INSERT)
                return new RedisHashKeyWriter(query.getInsert(), session, context);
            else if (type == CommandType.UPDATE)
                return new RedisUpdateHandler(query.getUpdate(), session, context);
            else if (type == CommandType.DELETE)
                return new NameCollectingVisitor(query.getDelete(), session, context);
            else
                throw new FunctionException("CoreException", "Not Implemented.");
        } else {

            if (type == CommandType.SELECT)
                return new RedisKeyReader(query.getSelect(), session, context);
            else if (type == CommandType.INSERT)
                return new RedisKeyWriter(query.getInsert(), session, context);
            else if (type == CommandType.UPDATE)
                return new RedisKeyWriter2(query.getUpdate(), session, context);
            else if (type == CommandType.DELETE)
                return new RedisDeleteHandler(query.getDelete(), session, context);
            else
                throw new FunctionException("CoreException", "Not Implemented.");
        }
    }

    public RedisCommandGroup fetchResult(AbstractStatement statement) throws FunctionException {
        // Runs before listKeys, so whatever processEntry records is already in place when the keys
        // are listed.
        visitNode(statement.getWhere());

        List list = listKeys(statement);

        RedisCommandGroup result = new RedisCommandGroup(session);

        for (int i = 0; i < list.size(); i++) {
            String s = (String) list.get(i);
            // This costs one TYPE round trip per key. For example, a key reported as hash gives
            // HASH_TYPE (2) and goes to applyTypedValue, while none gives NONE_TYPE and the key is
            // scanned as a pattern.
            int typeCode = resolveTypeCode(s, session);

            if (typeCode == NONE_TYPE)
                scanInto(s, result);
            else
                applyTypedValue(typeCode, s, result);
        }

        return result;
    }

    public RedisCommandGroup fetchRows(String key, String typeName) throws FunctionException {
        RedisCommandGroup result = new RedisCommandGroup(session);
        // Same dispatch as the loop in fetchResult, but the caller supplies the type name, so no
        // TYPE command is sent; an unknown name throws from typeCodeOf.
        int typeCode = typeCodeOf(typeName);

        if (typeCode == NONE_TYPE)
            scanInto(key, result);
        else
            applyTypedValue(typeCode, key, result);

        return result;
    }

    protected int resolveTypeCode(String name, RedisClient connection) throws FunctionException {
        String prefix = "";
        RedisCommandGroup ctx = new RedisCommandGroup(connection);
        ctx.append(CommandType.TYPE, new String[]{name});
        ChunkedReceiver container = ctx.execute();

        // Only the first element of getKeys is read as the type name; when processAll returns
        // false, an exception is thrown.
        if (ctx.processAll(container))
            return typeCodeOf(ctx.getKeys(container)[0]);
        else
            throw new FunctionException("CoreException", "Shouldn't happened");
    }

    protected int typeCodeOf(String typeName) throws FunctionException {
        // Matches, ignoring case, the type names that the Redis TYPE command returns; any other
        // name throws.
        if (StringUtil.equalsIgnoreCase(typeName, "string"))
            return STRING_TYPE;
        else if (StringUtil.equalsIgnoreCase(typeName, "list"))
            return LIST_TYPE;
        else if (StringUtil.equalsIgnoreCase(typeName, "set"))
            return SET_TYPE;
        else if (StringUtil.equalsIgnoreCase(typeName, "zset"))
            return ZSET_TYPE;
        else if (StringUtil.equalsIgnoreCase(typeName, "hash"))
            return HASH_TYPE;
        else if (StringUtil.equalsIgnoreCase(typeName, "none"))
            return NONE_TYPE;
        else
            throw new FunctionException("RedisResultSet", "unknown redis type.");
    }

    protected String typeNameOf(int typeCode) throws FunctionException {
        // Returns display names, so its output cannot be fed back into typeCodeOf; NONE_TYPE and
        // unknown codes throw.
        if (typeCode == STRING_TYPE)
            return "String";
        else if (typeCode == LIST_TYPE)
            return "List";
        else if (typeCode == SET_TYPE)
            return "Set";
        else if (typeCode == ZSET_TYPE)
            return "Sorted Set";
        else if (typeCode == HASH_TYPE)
            return "Hash";
        else
            throw new FunctionException("CoreException", "Unknown Redis Type");
    }

    protected static String readStringValue(QualifiedObject qualifiedObject) {
        String result = "";

        // When the parent is null, is not a ResourceBinding, or holds a NULL column value, the
        // result stays an empty string.
        AbstractValue value = qualifiedObject.getParent();

        if (value != null && (value instanceof ResourceBinding)) {
            ColumnValue column = value.getType();

            if (column.getType() != DataType2.NULL)
                result = column.getString("");
        }

        return result;
    }

    /**
     * visitNode calls this once for each = comparison it reaches.
     */
    protected abstract void processEntry(BinaryExpression2 expression) throws FunctionException;

    /**
     * fetchResult casts each entry to String.
     */
    protected abstract List<String> listKeys(AbstractStatement statement) throws FunctionException;

    /**
     * typeCode is always one of the five data type codes and never NONE_TYPE, because both callers
     * send none to scanInto.
     */
    protected abstract void applyTypedValue(int typeCode, String key, RedisCommandGroup result) throws FunctionException;

    /**
     * scanInto passes collected.getValue() as the key and the first reply element as typeName.
     */
    protected abstract void applyValue(String key, String typeName, RedisCommandGroup result) throws FunctionException;

    protected void scanInto(String pattern, RedisCommandGroup result) throws FunctionException {
        // count only shows whether the scan matched anything, so an empty match sends no TYPE
        // batch.
        int count = 0;
        // SCAN starts at cursor "0" and ends when the server returns "0", so the do loop always
        // runs at least once.
        String cursor = "0";
        ScanCommand scan = new ScanCommand(pattern, cursor);
        RedisCommandGroup collected = new RedisCommandGroup(session);

        do {
            // One ScanCommand is reused, so it is reset before each round's cursor is set.
            scan.reset();
            scan.setCursor(cursor);
            RedisCommandGroup response = new RedisCommandGroup(session);
            response.add(scan);
            ChunkedReceiver container = response.execute();

            while (response.processAll(container)) {
                count++;
                // Each matched key is queued as a TYPE command, and the whole batch is sent once
                // after the scan ends.
                collected.append(CommandType.TYPE, new String[]{response.getKeys(container)[0]});
            }

            cursor = scan.getNextCursor();
            // The receiver is cleared only after getNextCursor has been read.
            container.clear();
        } while (!cursor.equals("0"));

        if (count > 0) {
            ChunkedReceiver container = collected.execute();

            while (collected.processAll(container))
                applyValue(collected.getValue(), collected.getKeys(container)[0], result);
        }
    }

    /**
     * Recurses through AND/OR nodes and hands each comparison leaf to processEntry, left side
     * before right; other node kinds are ignored. Only = narrows, any other operator is left to
     * the row filter. The values collected are read in all their combinations, so an OR is
     * followed only when all its comparisons are = on one column; any other OR narrows nothing.
     */
    void visitNode(AbstractValue node) throws FunctionException {
        if (node instanceof LogicalExpression2) {
            LogicalExpression2 logical = (LogicalExpression2) node;
            // For a = 1 OR a = 2, columnOf returns a and both values reach processEntry; for a = 1
            // OR b = 2 it returns null and neither side is visited.
            if (logical.getOperator() == LogicalOp.Or && columnOf(logical) == null)
                return;
            if (logical.getLeft() != null)
                visitNode(logical.getLeft());
            if (logical.getRight() != null)
                visitNode(logical.getRight());
        } else if (node instanceof BinaryExpression2 && ((BinaryExpression2) node).getOperator() == ComparisonOperator.EQUAL)
            processEntry((BinaryExpression2) node);
    }

    // The column that every = under node names, or null when they name several or none, or another operator is used.
    private static String columnOf(AbstractValue node) {
        if (node instanceof BinaryExpression2) {
            AbstractValue left = ((BinaryExpression2) node).getLeft();
            // Only a column on the left side counts, so 1 = a gives null.
            return left instanceof ColumnRef3 && ((BinaryExpression2) node).getOperator() == ComparisonOperator.EQUAL ? ((ColumnRef3) left).getName() : null;
        } else if (node instanceof LogicalExpression2) {
            String left = columnOf(((LogicalExpression2) node).getLeft());
            // Both sides must name the same column, ignoring case, and the left spelling is
            // returned; a nested logical node's operator is not checked, so (a = 1 AND a = 2) OR a
            // = 3 still yields a.
            return left != null && StringUtil.equalsIgnoreCase(left, columnOf(((LogicalExpression2) node).getRight())) ? left : null;
        }
        return null;
    }
}
