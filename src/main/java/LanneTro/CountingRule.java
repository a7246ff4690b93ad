/*
 * Reads one simple-string reply to use as both key and argument, then steps a cursor through a
 * fixed number of items and counts the replies equal to "ok". processAll delegates to
 * processBatch, and getKeys delegates to getArgs. getArgs sets started, and processBatch advances
 * index only after that; reset clears the flag for the next run. The value-side formatters return
 * null, and parseResult returns a fixed table.
 */
package LanneTro;

import java.util.Hashtable;

abstract class CountingRule extends RedisOps
    {
    CountingRule(String[] params)
        {
        super(params);
        }
    
    @Override
    boolean processAll(ChunkedReceiver c) throws FunctionException
        {
        return processBatch(c);
        }
    
    @Override
    String[] getKeys(ChunkedReceiver c) throws FunctionException
        {
        return getArgs(c);
        }
    
    @Override
    boolean processBatch(ChunkedReceiver c) throws FunctionException
        {
        // Until getArgs has run, processBatch returns true without touching index, so the first
        // pass consumes no item.
        if(started)
            {
            // Advances only while another item remains; for example, with count 3 and index
            // starting at 0, two calls return true and the third returns false.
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
    String[] getArgs(ChunkedReceiver c) throws FunctionException
        {
        // Marks the rule as started so that later processBatch calls advance index.
        started = true;
        return new String[]{ RedisReplyParser.parseSimpleString(c.readLine()) };
        }
    
    @Override
    String formatResult(String[] state) throws FunctionException
        {
        return null;
        }
    
    @Override
    String formatKeys(String[] state)
        {
        return state[0];
        }
    
    @Override
    String formatValues(String[] state)
        {
        return null;
        }
    
    @Override
    Hashtable parseResult(String[] state)
        {
        Hashtable h = new Hashtable();
        // The result is the same single entry, "1" mapped to 0, whatever state holds.
        h.put("1", 0);
        return h;
        }
    
    @Override
    protected void reset()
        {
        super.reset();
        // Clearing started makes the next cycle's first processBatch call return true again
        // without advancing.
        started = false;
        }

    @Override
    int countItems(ChunkedReceiver c) throws FunctionException
        {
        int count = 0;
        // Reads exactly one line per item, using the count field rather than the local count.
        // Replies other than "ok" are consumed but not counted.
        for(int i = 0; i < this.count; i++)
            {
            if(StringUtil.textEquals(RedisReplyParser.parseSimpleString(c.readLine()), "ok")) count++;
            }
        return count;
        }
    }
