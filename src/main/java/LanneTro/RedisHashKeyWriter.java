/*
 * Turns an insert statement into a Redis HMSET command on a hash key. listKeys checks that the
 * target key name is a defined or pattern table and takes the text of its pattern before the last
 * "*" as the required prefix. It then collects the key-field values, each of which must contain
 * that prefix. scanInto builds the command arguments as the key followed by field and value pairs
 * taken from the inserted columns.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * The Redis hash key writer.
 */
class RedisHashKeyWriter extends RedisStatementHandler {

    
    /** The redis key list. */
    private InsertStatement2 redisKeyList;

    /**
     * Instantiates a new redis hash key writer.
     *
     * @param statement the statement
     * @param connection the connection
     * @param recordSet the record set
     */
    public RedisHashKeyWriter(InsertStatement2 statement, RedisClient connection, ColumnSet2 recordSet){
        super(connection,recordSet);
        this.redisKeyList = statement;
    }

    @Override
    protected void processEntry(BinaryExpression2 variant) throws FunctionException {
    }

    @Override
    protected List<String> listKeys(AbstractStatement variant) throws FunctionException {
        List<String> keys =  new ArrayList<>();
        // The key name is upper-cased before lookup, and definedTables is consulted before
        // patternTables.
        String keyName = variant.getKeyName().toUpperCase();
        
        if(!reader.definedTables.containsKey(keyName) && !reader.patternTables.containsKey(keyName))
            throw new FunctionException("CoreException", StringUtil.format("The Key '{0}' does not exist.", new String[]{keyName}));
        String pattern = null;
        
        if(reader.definedTables.containsKey(keyName))
            pattern = reader.definedTables.get(keyName).value;
        else if(reader.patternTables.containsKey(keyName))
            pattern = reader.patternTables.get(keyName).value;
        
        if(StringUtil.isEmpty(pattern)) throw new FunctionException("CoreException", StringUtil.format("The Key '{0}' does not exist.", new String[]{keyName}));
        // The pattern must contain "*", or lastIndexOf gives -1 and substring throws; e.g.
        // "user:*" gives the prefix "user:".
        String value = pattern.substring(0, pattern.lastIndexOf("*"));        
        
        ExpressionList columns = redisKeyList.getValues();
        
        for(int i = 0; i< columns.size(); i++){
            String columnName = ((ColumnRef3)columns.get(i)).getName();
            // Only columns that are both key columns and key fields yield keys. An empty value is
            // an error. A value that lacks the prefix anywhere in it fails with a message that
            // names the table as the prefix minus its last character, e.g. "user".
            if(KeyUtil.isKeyColumn(columnName)){
                if(KeyUtil.isKeyField(columnName)){
                    if(StringUtil.isEmpty(readStringValue((ColumnRef3)columns.get(i))))
                        throw new FunctionException("CoreException", "The Redis Key is unspecified.");
                    String k = readStringValue((ColumnRef3)columns.get(i));
                    if(!k.contains(value)) 
                        throw new FunctionException("CoreException", StringUtil.format("The\u00a0RedisKey\u00a0'{0}' does not match the pattern '{1}' for the table '{2}'.", new String[]{k, pattern, value.substring(0, value.length() - 1)}));
                    keys.add(k);
                }
            }            
        }        
        
        return keys;
    }

    @Override
    protected void scanInto(String key, RedisCommandGroup command) throws FunctionException {
        boolean hasKeyField = false;
        List <String> temp = new ArrayList<>();
        ExpressionList columns = redisKeyList.getValues();
        for(int i = 0; i< columns.size(); i++){
            String value = null;
            // A column whose value cannot be read is skipped entirely, so it neither supplies a
            // field nor counts as the key field.
            try {
                value = ((ColumnRef3)columns.get(i)).getParent().getType().getString((String)null);
            } catch (Exception ex) {
               continue;
            }
            String name = ((ColumnRef3)columns.get(i)).getName();
            // The key field is only flagged, not stored; other columns with a non-empty value
            // become field and value pairs.
            if(KeyUtil.isKeyColumn(name) && KeyUtil.isKeyField(name)){
                 hasKeyField =true;
            }else if(!StringUtil.isEmpty(value)){
                 temp.add(name);
                 temp.add(value);
            }

        }
        if(!hasKeyField) throw new FunctionException("CoreException", "The Redis Key is unspecified.");

        // The key goes first, giving HMSET key f1 v1 f2 v2 and so on.
        temp.add(0, key);
        command.append(CommandType.HMSET,    temp.toArray(new String[temp.size()]));
    }

    @Override
    protected void applyTypedValue(int key, String value, RedisCommandGroup command) throws FunctionException {
        // Always fails, naming the value in the message.
        throw new FunctionException("CoreException", StringUtil.format("A Key '{0}' with string type already exists.", new String[]{value}));
    }

    @Override
    protected void applyValue(String key, String toString, RedisCommandGroup command) throws FunctionException {

    }
}
