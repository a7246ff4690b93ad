/*
 * Expression node that carries a name; visit does nothing, and clone builds a copy through the
 * private constructor and then copyFrom.
 */
package GardeZa;

public class ExecutionContext2 extends AbstractFieldNode {

	String name;
	
	public ExecutionContext2(String name, SqlTranslator query) {
		super(query);
		this.name = name;
	}
	
	private ExecutionContext2(SqlTranslator query) {
		super(query);
	}
	
	public String getName() {
		return name;
	}

	@Override
	public void visit(ExpressionVisitor visitor) throws Exception {
	}
	
	@Override
	public Object clone() {
		ExecutionContext2 result = new ExecutionContext2(null);
		result.copyFrom(this);
		return result;
	}
	
	@Override
	protected void copyFrom(AbstractFieldNode dest) {
		super.copyFrom(dest);
		this.name = ((ExecutionContext2)dest).name;
	}
}
