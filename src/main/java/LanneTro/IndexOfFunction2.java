/*
 * Formula function that requires two or three arguments. It passes the string to search, plus the
 * remaining one or two arguments, to a shared SubstringIndexFormatter and returns its string
 * result. describe returns the markup that documents the parameters and the output.
 */
package LanneTro;

public class IndexOfFunction2 extends FunctionBase implements FunctionDescriptor
{
	/**
	 * Static, so one helper serves every instance.
	 */
	private static final SubstringIndexFormatter functionHelper = new SubstringIndexFormatter();
	@Override
	public String describe()
	{
		return ("<rsb:info title='INDEXOF(expressionToSearch, expressionToFind [,start_location ])' desc='Returns the starting position of the specified expression in the character string.'><ns prefix=SqlString         name=http://www.formatters.example/formatters/string /><" + "input name='expressionToSearch' desc='The character expression, typically a column, to search.' req=true" + "/><" + "input name='expressionToFind' desc='The character expression to find.' req=true" + "/><" + "input name='start_location' desc='The optional character position to start searching for expressionToFind in expressionToSearch.'" + "/><" + "output desc='The starting position if found. Otherwise, returns -1.' xs:type='int'" + "/></rsb:info>");
	}
	@Override
	public String evaluate(String[] expr) throws FunctionException
	{
		if (expr.length < 2)
		{
			throw ErrorFactory2.create(StringUtil.getName(this), "You must set at least two parameters.", new Object[0]);
		}
		if (expr.length > 3)
		{
			throw ErrorFactory2.create(StringUtil.getName(this), "You can set at most three parameters.", new Object[0]);
		}
		// Two arguments pass only the string to find; three pass it with the start location. For
		// example, ("abc","c","1") calls indexOf("abc", ["c","1"]).
		if (expr.length == 2)
		{
			return functionHelper.indexOf(expr[0], new String[]{expr[1]});
		}
		else
		{
			return functionHelper.indexOf(expr[0], new String[]{expr[1], expr[2]});
		}
	}
}
