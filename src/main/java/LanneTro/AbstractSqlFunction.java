/*
 * Base for scalar SQL functions. It stores the name, a return type code and the minimum and
 * maximum argument counts given at construction, and always reports itself as non-aggregate.
 * Subclasses supply invoke.
 */
package LanneTro;

abstract class AbstractSqlFunction
	implements Database
{

	private final String name;
	private final int returnType;
	private final int minArgs, maxArgs;
	
	public AbstractSqlFunction(String name, int returnType, int minArgs, int maxArgs) {
		this.name = name;
		this.returnType = returnType;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getArgCount() {
		return returnType;
	}

	@Override
	public int getMaxArgs() {
		return maxArgs;
	}
	
	@Override
	public int getMinArgs() {
		return minArgs;
	}
	
	@Override
	public boolean isAggregate() {
		return false;
	}
	
	@Override
	public abstract Object invoke(Object[] args)
		throws Exception;
}
