/*
 * Parses the rest of a SQL SET statement from the tokenizer into an option name and either a
 * parsed expression, for a variable, or a value string for a keyword option. Multi-word options
 * are recognised by matching the growing option name against a fixed list.
 */
package GardeZa;

public class SetStatement
    extends AbstractFieldNode
{
    /**
     * Compared whole and case-insensitively against the option name as it grows word by word.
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

    public NamedEntity expression;

    public SetStatement(SqlTranslator tranSupport)
    {
        super(tranSupport);
    }

    public SetStatement(SqlTokenizer tokenizer,
            SqlTranslator tranSupport)
        throws Exception
    {
        super(tranSupport);

        tokenizer.setFormat("SET");
        Token token = tokenizer.fetchPrevious();
        // A token without a value means nothing usable follows SET, reported as error 16.
        if (token.value == null)
        {
            throw new CodecException(16,
                ErrorMessages.unexpectedToken(tokenizer.getText()));
        }
        else
        if (token.isVariable())
        {
            // For a variable, option and text both hold its name, and the expression after = is
            // parsed into expression.
            option = token.value;

            text = token.value;
            tokenizer.setLocale("=");
            expression = (NamedEntity)SourceUtil.parseExpression(
                    tokenizer, this);
        }
        else
        {
            option = token.value;

            // words join the option name until a known option matches or only the last token is left
            boolean more = true;
            // For SET TRANSACTION ISOLATION LEVEL READ COMMITTED the option grows until
            // TRANSACTION ISOLATION LEVEL matches and value becomes READ COMMITTED; for SET
            // NOCOUNT ON the last token ON becomes the value.
            while (!tokenizer.isReady())
            {
                token = tokenizer.fetchPrevious();
                if (tokenizer.isReady())
                    more = false;
                if (more)
                {
                    if (token.value != null && token.value.length() > 0)
                    {
                        option += " " + token.value;
                    }

                    more = !isKeyword(option);
                }
                else
                {
                    if (token.value != null && token.value.length() > 0)
                    {
                        if (value == null)
                        {
                            value = token.value;
                        }
                        else
                        {
                            value += " " + token.value;
                        }
                    }
                }
            }
        }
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

    @Override
    public void visit(ExpressionVisitor visitor)
        throws Exception
    {
    }

    @Override
    public Object clone()
    {
        // The clone starts with a null translator and copyFrom copies the fields; the expression
        // is cloned while the strings are shared.
        SetStatement clone = new SetStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(Statement2 source)
    {
        super.copyFrom(source);

        SetStatement other = (SetStatement)source;

        this.option = other.option;
        this.value = other.value;
        this.text = other.text;

        this.expression = (other.expression == null)? null:
            (NamedEntity)other.expression.clone();
    }
}
