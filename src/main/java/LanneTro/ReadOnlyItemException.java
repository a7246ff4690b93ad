package LanneTro;

/**
 * The exception <code>ReadOnlyItemException</code> is thrown when an attempt
 * to modify a read-only collection node or value is made.
 */
class ReadOnlyItemException extends FunctionException
{
    /**
     * Create a <code>ReadOnlyItemException</code>.
     */
    public ReadOnlyItemException()
    {
        // The code and message are fixed, so every read-only violation reports the same error.
        super(
            "rsb:item",
            "This item cannot be modified."
        );
    }
}
