package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * Update of a table of hash keys (from DefineTables or the table patterns): each column set
 * becomes a field of the hash, written with HMSET. The keys come from RedisKey conditions in the
 * WHERE clause; without any, every key matching the table's pattern is updated.
 */
class RedisUpdateHandler extends RedisStatementHandler {

    private UpdateStatement request;
    private List<String> keyNames;

    public RedisUpdateHandler(UpdateStatement request, RedisClient connection, ColumnSet2 columns) {
        super(connection, columns);
        this.request = request;
        this.keyNames = new ArrayList<String>();
    }

    @Override
    protected void processEntry(BinaryExpression2 entry) throws FunctionException {
        if (!(entry.getLeft() instanceof ColumnRef3))
            return;
        if (!KeyUtil.isKeyColumn(((ColumnRef3) entry.getLeft()).getName()))
            return;
        String value = entry.getRight().getType().getString((String) null);
        if (!StringUtil.isEmpty(value))
            keyNames.add(value);
    }

    @Override
    protected List<String> listKeys(AbstractStatement statement) throws FunctionException {
        String keyName = statement.getKeyName().toUpperCase();
        String pattern = null;
        if (reader.definedTables.containsKey(keyName))
            pattern = reader.definedTables.get(keyName).value;
        else if (reader.patternTables.containsKey(keyName))
            pattern = reader.patternTables.get(keyName).value;
        if (StringUtil.isEmpty(pattern))
            throw new FunctionException("CoreException", StringUtil.format("The Key '{0}' does not exist.", new String[]{keyName}));

        if (keyNames.size() > 0)
            return keyNames;
        // A pattern is no key, so its TYPE is "none" and it is scanned for the matching keys.
        List<String> keys = new ArrayList<String>();
        keys.add(pattern);
        return keys;
    }

    @Override
    protected void applyTypedValue(int typeCode, String key, RedisCommandGroup result) throws FunctionException {
        if (typeCode != HASH_TYPE)
            throw new FunctionException("CoreException", StringUtil.format("The operation is not supported for type '{0}'.", new String[]{typeNameOf(typeCode)}));

        // HMSET takes the key first, then field and value pairs in order.
        List<String> args = new ArrayList<String>();
        args.add(key);
        ExpressionList<ColumnRef3> columns = request.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            String name = columns.get(i).getName();
            String value = readStringValue(columns.get(i));
            if (!KeyUtil.isKeyColumn(name) && !StringUtil.isEmpty(value)) {
                args.add(name);
                args.add(value);
            }
        }
        if (args.size() > 1)
            result.append(CommandType.HMSET, args.toArray(new String[args.size()]));
    }

    @Override
    protected void applyValue(String key, String typeName, RedisCommandGroup result) throws FunctionException {
        applyTypedValue(typeCodeOf(typeName), key, result);
    }
}
