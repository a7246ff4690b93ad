package GardeZa;

/**
 * A database that cannot run the merge of a temporary table into its target.
 */
public class MergeNotSupportedException extends Exception
{
    public MergeNotSupportedException(String message)
    {
        super(message);
    }
}
