package LanneTro;

import java.util.Hashtable;

abstract class CountingRule extends RedisOps
    {
    CountingRule(String[] params)
        {
        super(params);
        }
    
    @Override
    boolean matches(ChunkedReceiver c) throws FunctionException
        {
        return hasMore(c);
        }
    
    @Override
    String[] next(ChunkedReceiver c) throws FunctionException
        {
        return first(c);
        }
    
    @Override
    boolean hasMore(ChunkedReceiver c) throws FunctionException
        {
        if(started)
            {
            if(index + 1 < count)
                {
                index++;
                return true;
                }
            return false;
            }
        return true;
        }
    
    @Override
    String[] first(ChunkedReceiver c) throws FunctionException
        {
        started = true;
        return new String[]{ RedisReplyParser.parseSimpleString(c.readLine()) };
        }
    
    @Override
    String nextValue(String[] state) throws FunctionException
        {
        return null;
        }
    
    @Override
    String firstValue(String[] state)
        {
        return state[0];
        }
    
    @Override
    String lastValue(String[] state)
        {
        return null;
        }
    
    @Override
    Hashtable getCounts(String[] state)
        {
        Hashtable h = new Hashtable();
        h.put("1", 0);
        return h;
        }
    
    @Override
    protected void reset()
        {
        super.reset();
        started = false;
        }

    @Override
    int countOk(ChunkedReceiver c) throws FunctionException
        {
        int count = 0;
        for(int i = 0; i < this.count; i++)
            {
            if(StringUtil.textEquals(RedisReplyParser.parseSimpleString(c.readLine()), "ok")) count++;
            }
        return count;
        }
    }
