package LanneTro;

/**
 * The T-SQL SET statement: either "SET @variable = expression" or "SET option [value]", where
 * the option may be one of the multi-word options below.
 */
public class SetStatement
    extends AbstractStatement
{
    /**
     * Multi-word SET options the parser recognises; matching is case-insensitive.
     */
    private static String[] knownOptions =
        new String[] {
            "SHOWPLAN_ALL",
            "SHOWPLAN_TEXT", "SHOWPLAN_XML",
            "STATISTICS IO", "STATISTICS XML",
            "STATISTICS PROFILE", "STATISTICS TIME",
            "TRANSACTION ISOLATION LEVEL",
        };

    public String option;
    public String value;
    public String text;

    public AbstractValue expression;

    public SetStatement(ParentContext dialect)
    {
        super(dialect);
    }

    public SetStatement(KeyedHasher tokenizer,
            ParentContext dialect)
        throws Exception
    {
        super(dialect);

        tokenizer.update("SET");
        SqlToken token = tokenizer.getSecondResult();
        // A SET with no following token is a syntax error.
        if (token.isEmpty())
        {
            throw new ProtocolException(16,
                "Syntax error near [" + tokenizer.getOutput().text + "]. Unexpected token.");
        }
        else
        if (token.text.startsWith("@"))
        {
            option = token.text;

            text = token.text;
            tokenizer.update("=");
            expression = MetadataBinder.parseExpression(tokenizer, this);
        }
        else
        {
            option = token.text;

            // Words join the option until it matches a known option; everything after that is
            // gathered into value separated by spaces. The last token always goes to value, even
            // if the option never matched.
            boolean more = true;
            while (!atEnd(tokenizer))
            {
                token = tokenizer.getSecondResult();
                if (atEnd(tokenizer))
                    more = false;
                if (more)
                {
                    if (token.text != null && token.text.length() > 0)
                    {
                        option += " " + token.text;
                    }

                    more = !isKeyword(option);
                }
                else
                {
                    if (token.text != null && token.text.length() > 0)
                    {
                        if (value == null)
                        {
                            value = token.text;
                        }
                        else
                        {
                            value += " " + token.text;
                        }
                    }
                }
            }
        }
    }

    /**
     * The end of this statement: the end of the text or the ";" before the next statement of the
     * batch.
     */
    private static boolean atEnd(KeyedHasher tokenizer) throws Exception
    {
        return tokenizer.isValid() || tokenizer.getFirstResult().isDelimiter();
    }

    public boolean isVariable()
    {
        return (option != null && option.startsWith("@"));
    }

    private static boolean isKeyword(String text)
    {
        for (String keyword : knownOptions)
            if (keyword.equalsIgnoreCase(text))
                return true;

        return false;
    }

    /**
     * A SET statement has nothing for the visitor to resolve.
     */
    @Override
    public void accept(ElementVisitor visitor)
        throws Exception
    {
    }

    @Override
    public Object clone()
    {
        SetStatement clone = new SetStatement((ParentContext) null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(AbstractStatement source)
    {
        super.copyFrom(source);

        SetStatement other = (SetStatement)source;

        this.option = other.option;
        this.value = other.value;
        this.text = other.text;

        // The expression is deep-copied so the clone can be changed apart from the source.
        this.expression = (other.expression == null)? null:
            (AbstractValue)other.expression.clone();
    }
}
