package GardeZa;

// CONTAINS function: returns 1 when the second argument occurs in the first, otherwise 0; false for a null first argument.
public class ContainsFunction extends FunctionBase
{
    public ContainsFunction()
    {
        super("CONTAINS", 4, 1, 3);
    }

    @Override public Object evaluate(Object[] args) throws Exception
    {
        checkArguments(args);

        // A null text yields Boolean false, while other results are the integers 1 or 0, so
        // callers get two different result types.
        if (args[0] == null) {
            return false;
        }
        if (args[1] == null) {
            throw ErrorMessages.createException("Function", ErrorMessages.getMessage("The parameter is not a valid value."), new Object[0]);
        }

        // Both arguments are converted to text and the match is case-sensitive; an empty second
        // argument always matches and gives 1.
        return Convert.toText(args[0], (String) null).indexOf(Convert.toText(args[1], (String) null)) >= 0 ? 1 : 0;
    }
}
