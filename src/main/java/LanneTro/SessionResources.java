package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * The server variables (@@SPID, @@VERSION...) a TDS daemon offers its sessions: each has a name,
 * a declared type and a value.
 */
public class SessionResources
{
	private List<ParameterBinding> variables = new ArrayList<ParameterBinding>();

	/**
	 * Declares a variable of the given type.
	 *
	 * @throws ProtocolException if a variable with this name already exists.
	 */
	public void setVariable(String name, DataType type) throws ProtocolException
	{
		if (findVariable(name) != null)
			throw new ProtocolException(15, ErrorCodes4.format("The name {0} already exists.", name));
		variables.add(new ParameterBinding(name, type));
	}

	/**
	 * Assigns the value of a declared variable.
	 *
	 * @throws ProtocolException if no variable with this name was declared.
	 */
	public void setVariable(String name, Object value) throws ProtocolException
	{
		ParameterBinding v = findVariable(name);
		if (v == null)
			throw new ProtocolException(15, ErrorCodes4.format("The name {0} does not exist.", name));
		v.setValue(value);
	}

	public ParameterBinding findVariable(String name)
	{
		for (ParameterBinding v : variables)
		{
			if (v.matchesName(name))
				return v;
		}
		return null;
	}

	public List<ParameterBinding> getVariables()
	{
		return variables;
	}
}
