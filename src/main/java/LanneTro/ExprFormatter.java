package LanneTro;

public class ExprFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | expr(expression)]' desc='Evaluates the mathematical expression.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='expression' desc='The expression.'/>" +
                "<output desc='The value of the expression.'/>" +
                "</rsb:info>";
    }

    @Override
    public String evaluate4(String[] attrs, String[] args) throws FunctionException
    {
        if (args.length < 1)
            throw new FunctionException(StringUtil.getFunctionName(this), "You must set one parameter.");

        String expr = args[0];
        // Null or empty input is returned unchanged rather than parsed.
        if (StringUtil.isNullOrEmpty(expr))
            return expr;

        try
        {
            return ExpressionEvaluator.parse(expr).evaluate(null);
        }
        catch (EvalException ex)
        {
            String msg = "Invalid expression syntax.";
            // The position is 1-based; the caret sits under the failing character.
            if (ex.getPosition() > 0)
            {
                msg += StringUtil.lineSeparator + expr + StringUtil.lineSeparator;
                for (int i = 0; i < ex.getPosition() - 1; i++)
                    msg += " ";
                msg += "^";
            }
            throw new FunctionException(StringUtil.getFunctionName(this), msg);
        }
    }
}
