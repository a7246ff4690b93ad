/*
 * Folds a list of exceptions into one FunctionException whose message joins each exception's error
 * message, in list order.
 */
package LanneTro;

import java.util.List;

class MultiException extends FunctionException
{
    
    private static String joinMessages(final List<Exception> exceptions)
    {
        final StringBuilder msgs = new StringBuilder();
        for (Exception e : exceptions)
        {
            // The separator goes only between messages, so an empty list gives "".
            if (msgs.length() > 0)
            {
                msgs.append(FunctionUtil.SEPARATOR);
            }
            msgs.append(FunctionUtil.getErrorMessage(e));
        }
        return msgs.toString();
    }
    
    public MultiException(String ns, final List<Exception> exceptions)
    {
        super(ns, joinMessages(exceptions));
    }
    
}
