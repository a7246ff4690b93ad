package LanneTro;

/**
 * Condition class that wraps an expression text and keeps track of
 * whether this expression is always true or always false.
 *
 */
public class Condition
{
    
    /**
     * Condition that is always true
     */
    public static Condition TRUE_COND =
        new Condition(null, Boolean.valueOf(true));
        
    /**
     * Condition that is always false
     */
    public static Condition FALSE_COND =
        new Condition(null, Boolean.valueOf(false));

    /**
     * Condition whose parameters are unknown
     */
    public static Condition UNKNOWN_COND =
        new Condition(null, null);

    private String text;
    private Boolean flag;
    
    /**
     * Create a Condition instance.
     *
     * @param text  Text of the condition.
     */
    public Condition(String text)
    {
        this(text, null);
    }
    
    /**
     * Create a Condition instance.
     *
     * @param text  Text of the condition.
     * @param flag  Value that this condition represents, which is one of the
     *              following:  null (i.e., value is not known), true (i.e.,
     *              value is always true) or false (i.e., value is always
     *              false).
     */
    public Condition(String text, Boolean flag)
    {
        this.text = text;
        this.flag = flag;
    }

    /**
     * Return this condition's text.
     *
     * @return  Condition text.
     */
    public String getText()
    {
        return text;
    }
    
    /**
     * Combine this condition with another.
     */
    public Condition combine(Condition cond, LogicalOp op)
    {
        if (op == LogicalOp.And)
        {
            // AND with a constant true yields the other operand; a false on either side yields
            // FALSE_COND.
            if (equals(TRUE_COND))
            {
                return cond;
            }
            if (cond.equals(TRUE_COND))
            {
                return this;
            }
            if (equals(FALSE_COND) || cond.equals(FALSE_COND))
            {
                return FALSE_COND;
            }
                
        }
        else  // LogicalOp.Or
        {
            // OR with a constant false yields the other operand; a true on either side yields
            // TRUE_COND.
            if (equals(FALSE_COND))
            {
                return cond;
            }
            if (cond.equals(FALSE_COND))
            {
                return this;
            }
            if (equals(TRUE_COND) || cond.equals(TRUE_COND))
            {
                return TRUE_COND;
            }
        }
        
        // When either side has no text and is not a constant, the result cannot be expressed and
        // becomes UNKNOWN_COND.
        if (text == null || cond.text == null)
        {
            return UNKNOWN_COND;
        }

        String opStr = (op == LogicalOp.Or) ? "OR" : "AND";
        return new Condition("(" + text + " " + opStr + " " + cond.text + ")");
    }
    
    /**
     * Negate this condition.
     */
    public Condition negate()
    {
        // Constants that carry text keep it in negated form, with the flag inverted.
        String newText = (text != null) ? "NOT (" + text + ")" : null; 
        if (equals(TRUE_COND))
        {
            return (newText == null) ? 
                FALSE_COND : new Condition(newText, Boolean.valueOf(false));
        }
        if (equals(FALSE_COND))
        {
            return (newText == null) ?
                TRUE_COND : new Condition(newText, Boolean.valueOf(true));
        }            
        return (text != null) ? new Condition(newText) : UNKNOWN_COND;
    }
    
    /**
     * Override Object.equals()
     */
    @Override
    public boolean equals(Object o)
    {
        // Equality compares only the flag, so conditions with different text but both null count
        // as equal. The flag comparison uses ==, so the valueOf caching of Boolean is what makes
        // the constants match.
        return (o instanceof Condition) &&
            (flag == ((Condition)o).flag);
    }
}
