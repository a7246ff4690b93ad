package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * Insert into KeyWriter
 *
 *
 */
class RedisKeyWriter extends RedisStatementHandler {
    public RedisKeyWriter(InsertStatement2 insert, RedisClient connection, ColumnSet2 table){
        super(connection, table);
        this.request = insert;
        this.keyNames = new ArrayList<String>();
    }

    @Override
    protected void scanInto(String key, RedisCommandGroup params) throws FunctionException {
        // read the data type from the inserted columns
        String valueType = null;
        ExpressionList list = request.getValues();
        for (int i = 0; i < list.size(); i++) {
            if (StringUtil.equalsIgnoreCase(((QualifiedObject) list.get(i)).getName(),
                    "RedisType")) {
                // The first column named RedisType, in any case, wins.
                valueType = readStringValue((QualifiedObject) list.get(i));
                break;
            }
        }
        // Every insert must name a type, or it is rejected.
        if (StringUtil.isNullOrEmpty(valueType))
            throw new FunctionException(
                    "CoreException",
                    StringUtil.format("The Key '{0}' must specify the data type.",
                            new String[]{key}));

        dispatchByType(typeCodeOf(valueType), key, params);
    }

    @Override
    protected void applyTypedValue(int keyType, String key, RedisCommandGroup cmdParams) throws FunctionException {
        // Type code 1 goes to writeSet, so a key that already exists with that type cannot be
        // written again.
        if (keyType == 1) {
            throw new FunctionException(
                    "CoreException",
                    StringUtil.format("A Key '{0}' with string type already exists.",
                            new String[]{key}));
        }
        dispatchByType(keyType, key, cmdParams);

    }

    @Override
    protected void applyValue(String key, String text, RedisCommandGroup command) throws FunctionException {
    }

    @Override
    protected void processEntry(BinaryExpression2 val) throws FunctionException {
    }

    @Override
    protected List<String> listKeys(AbstractStatement request) throws FunctionException {
        String table = request.getTableName();
        List<String> keys = new ArrayList<String>();

        if (StringUtil.equalsIgnoreCase("keys", table)) {
            ExpressionList sourceList = request.getValues();
            for (int i = 0; i < sourceList.size(); i++) {
                QualifiedObject col = (QualifiedObject) sourceList.get(i);
                String columnName = col.getName();

                // Columns are skipped unless both KeyUtil checks pass.
                if (!KeyUtil.isSupported(columnName) || !KeyUtil.isKeyColumn(columnName))
                    continue;

                String value = null;
                AbstractValue p = col.getParent();
                try {
                    value = p.getType().getString((String) null);
                } catch (Exception e) {
                }

                // Only non-empty RedisKey values become keys; for a "keys" target, other columns
                // are ignored.
                if (!StringUtil.isNullOrEmpty(value) &&
                        StringUtil.equalsIgnoreCase(columnName, "rediskey")) {
                    keys.add(value);
                }
            }
        } else
            keys.add(table);

        return keys;
    }

    private void dispatchByType(int keyType, String name, RedisCommandGroup params)
            throws FunctionException {
        // Codes: 1 SET, 2 HMSET, 3 RPUSH, 5 ZADD, 4 SADD. Any other code adds no commands.
        if (keyType == 1)
            writeSet(name, params);
        else if (keyType == 2)
            writeHash(name, params);
        else if (keyType == 3)
            writeList(name, params);
        else if (keyType == 5)
            writeSortedSet(name, params);
        else if (keyType == 4)
            writeSetMembers(name, params);


    }

    private void writeSet(String name, RedisCommandGroup params)
            throws FunctionException {
        // find the column values for the statement
        ExpressionList list = request.getValues();
        for (int i = 0; i < list.size(); i++) {
            QualifiedObject qo = (QualifiedObject) list.get(i);
            if (qo instanceof ColumnRef4 &&
                    StringUtil.equalsIgnoreCase(qo.getName(),
                            "value")) {
                // A SET is added for each "value" column, so with repeats the last one wins when
                // run in order.
                params.append(CommandType.SET, new String[]{name,
                        readStringValue(qo)});
            }
        }
    }

    private void writeHash(String name, RedisCommandGroup params)
            throws FunctionException {
        String valueIndex = null;
        String value = null;

        // find the column values for the statement
        ExpressionList list = request.getValues();
        for (int i = 0; i < list.size(); i++) {

            String fieldName = ((QualifiedObject) list.get(i)).getName();
            if (StringUtil.equalsIgnoreCase(fieldName,
                    "ValueIndex"))
                valueIndex = readStringValue((QualifiedObject) list.get(i));
            else if (StringUtil.equalsIgnoreCase(fieldName,
                    "value"))
                value = readStringValue((QualifiedObject) list.get(i));
        }

        // Both the field and the value are required; a missing one is an error.
        if (StringUtil.isNullOrEmpty(valueIndex) || StringUtil.isNullOrEmpty(value))
            throw new FunctionException(
                    "CoreException",
                    StringUtil.format(
                            "The index and value should be specified for '{0}'.",
                            new String[]{name}));

        params.append(CommandType.HMSET, new String[]{name, valueIndex, value});
    }

    private void writeList(String name, RedisCommandGroup params)
            throws FunctionException {
        ExpressionList list = request.getValues();
        for (int i = 0; i < list.size(); i++) {
            if (StringUtil.equalsIgnoreCase(((QualifiedObject) list.get(i)).getName(),
                    "value")) {
                params.append(CommandType.RPUSH, new String[]{name,
                        readStringValue((QualifiedObject) list.get(i))});
            }
        }
    }

    private void writeSetMembers(String name, RedisCommandGroup params)
            throws FunctionException {
        ExpressionList list = request.getValues();
        for (int i = 0; i < list.size(); i++) {
            if (StringUtil.equalsIgnoreCase(((QualifiedObject) list.get(i)).getName(),
                    "value")) {
                params.append(CommandType.SADD, new String[]{name,
                        readStringValue((QualifiedObject) list.get(i))});

            }
        }
    }

    private void writeSortedSet(String name, RedisCommandGroup params)
            throws FunctionException {
        String valueScore = null;
        String value = null;

        ExpressionList list = request.getValues();
        for (int i = 0; i < list.size(); i++) {
            String fieldName = ((QualifiedObject) list.get(i)).getName();
            if (StringUtil.equalsIgnoreCase(
                    "ValueScore", fieldName))
                valueScore = readStringValue((QualifiedObject) list.get(i));
            else if (StringUtil.equalsIgnoreCase(
                    "value", fieldName))
                value = readStringValue((QualifiedObject) list.get(i));
        }
        // Unlike the hash case, a missing score or value silently adds no command.
        if (StringUtil.isNullOrEmpty(valueScore) || StringUtil.isNullOrEmpty(value))
            return;

        params.append(CommandType.ZADD, new String[]{name,
                valueScore, value});
    }

    private InsertStatement2 request;
    private List<String> keyNames;
}
