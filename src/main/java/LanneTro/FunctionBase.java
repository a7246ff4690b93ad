package LanneTro;

/**
 * Base for functions that run on an argument list. Implementations name that member differently:
 * each name hands on to the next one, so an implementation overrides one of them.
 */
public abstract class FunctionBase
{
	/** Runs the function on its arguments. */
	public String evaluate(String[] args) throws FunctionException { return execute(args); }
	public String execute(String[] args) throws FunctionException { return format(args); }
	public String format(String[] args) throws FunctionException { return evaluate(args); }

	/** Called as a formatter, the function runs on the formatter's parameters. */
	public String evaluate4(String[] values, String[] args) throws FunctionException { return evaluate(args); }
}
