/*
 * Resolves an attribute reference to its single value, and throws an rsb:evaluation error when the
 * reference holds several values or none.
 */
package LanneTro;

class AttributeValueFunction implements Function4
{
	public AttributeValueFunction()
	{
	}

	@Override
	public String evaluate4(String value[], String cmax[]) throws FunctionException
	{
		if (value.length > 1)
		{
			throw MessageCatalog2.createException("rsb:evaluation",
					"An array was accessed as a value. Use name# to get the count, or name#1 to reference a value.",
					new Object[0]);
		}

		// An empty array or a null first entry counts as a missing attribute, so only a
		// one-element array with a value returns.
		if (value.length > 0 && value[0] != null)
			return value[0];

		throw MessageCatalog2.createException("rsb:evaluation",
				"The value of the attribute could not be accessed: The attribute does not exist.", new Object[0]);
	}

	@Override
	public String describe()
	{
		return "<rsb:info title='[item.attr]' descr='Gets the value of the attribute specified.'/>";
	}
}
