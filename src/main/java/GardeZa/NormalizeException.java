package GardeZa;

import java.util.List;

/**
 * One error standing for all the errors a normalization gathered, their messages one a line.
 */
class NormalizeException extends ApiException2
{
    private static String joinMessages(final List<Exception> exceptions)
    {
        final StringBuilder msgs = new StringBuilder();
        for (Exception e : exceptions)
        {
            if (msgs.length() > 0)
            {
                msgs.append(StringUtil.NEWLINE);
            }
            msgs.append(ErrorUtil.getErrorMessage(e));
        }
        return msgs.toString();
    }

    public NormalizeException(String source, final List<Exception> exceptions)
    {
        super(source, joinMessages(exceptions));
    }
}
