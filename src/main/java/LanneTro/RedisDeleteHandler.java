/*
 * Turns a DELETE statement into Redis delete commands. processEntry gathers values from each
 * condition into key, value and value-index lists. listKeys chooses the keys to act on: the
 * gathered keys when the table is "keys", otherwise the table name itself. applyTypedValue then
 * appends DEL, LREM, SREM, ZREM or HDEL commands for a key and its type, built from those lists.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

class RedisDeleteHandler extends RedisStatementHandler
{
    private DeleteStatement command;
    private List<String> keyNames;
    private List<String> valueNames;
    private List<String> valueIndexes;
    public RedisDeleteHandler(DeleteStatement command,RedisClient context,ColumnSet2 columns)
    {
        super(context,columns);
        this.command=command;
        this.keyNames=new ArrayList<String>();
        valueNames=new ArrayList<String>();
        this.valueIndexes = new ArrayList<String>();
    }

    @Override
    protected void processEntry(BinaryExpression2 entry) throws  FunctionException
    {
        if(entry.getLeft() instanceof ColumnRef2){
            ColumnRef2 keyCol=(ColumnRef2)entry.getLeft();
            String keyValue = null;
            try{
                // Errors reading the right-hand value are rethrown as a FunctionException with an
                // empty code.
                keyValue=entry.getRight().getValue().asString((String)null);
            }catch (Exception ex)
            {
                throw new FunctionException("",ServiceException.messageOf(ex));
            }
            // A condition whose value is null adds nothing, and neither does one whose left side
            // is not a column.
            if(keyValue==null) return;
            // ValueIndex is tested before the key-column check, so that name always lands in
            // valueIndexes.
            if(StringUtil.equalsIgnoreCase(keyCol.getName(),"ValueIndex"))
            {
                valueIndexes.add(keyValue);
            }else if(KeyUtil.isKeyColumn(keyCol.getName()))
            {
                this.keyNames.add(keyValue);
            }else if(StringUtil.equalsIgnoreCase(keyCol.getName(),"Value"))
            {
                this.valueNames.add(keyValue);
            }

        }
    }

    @Override
    protected List<String> listKeys(AbstractStatement command) throws FunctionException
    {
        String keysName = command.getTableName();
        if(StringUtil.equalsIgnoreCase("keys",keysName))
        {
            // Returns the live keyNames list, not a copy.
            return keyNames;
        }else{
            // For any other table the table name itself is the single key.
            List<String> result=new ArrayList<String>();
            result.add(keysName);
            return result;
        }
    }

    // type: 1 string, 2 hash, 3 list, 4 set, 5 sorted set
    @Override
    protected void applyTypedValue(int type,String key,RedisCommandGroup allCommands) throws FunctionException
    {

        // Targeting the "keys" table needs at least one key condition.
        if(StringUtil.equalsIgnoreCase("keys",this.command.getTableName().toUpperCase()))
        {
            if(this.keyNames.size()==0)
                throw new FunctionException("CoreException","The Redis Key is unspecified.");
        }
        if(valueIndexes.size()>0)
        {
            // ValueIndex conditions are refused for list, set and sorted-set keys, but are let
            // through for string keys, where they are not used.
            if(type==3 || type==4||type==5)
                throw new FunctionException("CoreException",StringUtil.format("The operation is not supported for type '{0}'.",new String[]{typeNameOf(type)}));
        }
        // Types outside 1 to 5 match no branch and append no command.
        if(type==1)
        {
            allCommands.append(CommandType.DEL,new String[]{key});
        }else if(type==3)
        {
            if(valueNames.size()>0)
            {
                for(int i=0;i<valueNames.size();i++)
                {
                    // Count 0 makes LREM remove every occurrence of the value, with one command
                    // per value.
                    allCommands.append(CommandType.LREM,new String[]{key,"0",valueNames.get(i)});
                }
            }else{
                // With no Value conditions the whole key is deleted.
                allCommands.append(CommandType.DEL,new String[]{key});
            }

        }else if(type==4)
        {
            if(valueNames.size()>0)
            {
                for(int i=0;i<valueNames.size();i++)
                {
                    // Each value goes with the key; for a set every argument
                    // after the key is a member to remove.
                    allCommands.append(CommandType.SREM,new String[]{key,valueNames.get(i)});
                }
            }else{
                allCommands.append(CommandType.DEL,new String[]{key});
            }

        }else if(type==5)
        {
            if(valueNames.size()>0)
            {
                for(int i=0;i<valueNames.size();i++)
                {
                    // One ZREM per value, as with SREM for sets.
                    allCommands.append(CommandType.ZREM,new String[]{key,valueNames.get(i)});
                }
            }else{
                allCommands.append(CommandType.DEL,new String[]{key});
            }

        }else if(type==2)
        {
            if(valueIndexes.size()>0) {
                // All fields go into a single HDEL, so indexes ["f1","f2"] give the arguments key,
                // f1, f2; Value conditions are not used for hashes.
                String[] arguments=new String[1+valueIndexes.size()];
                arguments[0]=key;
                for(int i=0;i<valueIndexes.size();i++)
                {
                    arguments[i+1]=valueIndexes.get(i);
                }
                allCommands.append(CommandType.HDEL, arguments);

            }else{
                allCommands.append(CommandType.DEL,new String[]{key});
            }



        }
    }


    @Override
    protected void applyValue(String key,String value,RedisCommandGroup allCommands) throws FunctionException
    {
    }
}
