package GardeZa;

/**
 * A formatter that lets you get the value of an attribute from an attr array.
 * 
 */
class AttributeFunction implements Formatter2
{

	public AttributeFunction()
	{
	}

	@Override
	public String evaluate(String[] parameters, String[] comparators) throws ApiException2
	{
		// More than one parameter means an array was accessed as a value
		if (parameters.length > 1)
			throw MessageBundle.formatLocalized("rsb:evaluation", "An array was accessed as a value. Use name# to get the count, or name#1 to reference a value.", new Object[0]);

		// Return first in the list
		if (parameters.length > 0 && parameters[0] != null)
			return parameters[0];
		else
			throw MessageBundle.formatLocalized("rsb:evaluation", "The value of the attribute could not be accessed: The attribute does not exist.", new Object[0]);
	}

	@Override
	public String describe()
	{
		return "<rsb:info title='[item.attr]' descr='Gets the value of the attribute specified.'/>";
	}

}
