/*
 * Presents a function symbol as a select-list column: it renders SQL text through the default
 * dialect and copies itself with its copy constructor.
 */
package GardeZa;

/**
 * Represent a function as a select column.
 */
public class ExpressionNode extends ValueExpr
		implements TreeNode {

	public ExpressionNode(FunctionSymbol fs, JoinKey op, TableRef scope) {
		super(fs, op, scope);
	}

	protected ExpressionNode(ExpressionNode source)
			throws Exception {
		super(source);
	}

	@Override
	protected AbstractColumn createCopy()
			throws Exception {
		return new ExpressionNode(this);
	}

	@Override
	public StringBuilder appendTo(StringBuilder sb)
			throws Exception {
		DialectFactory dd = DialectFactory.getDefault();
		CloneableList vec = new CloneableList();
		// The footer must be a FunctionSymbol or the cast throws ClassCastException; it is wrapped
		// as a one-element list because the dialect renders function lists.
		vec.add((FunctionSymbol) this.getFooter());
		sb.append(dd.renderFunctionList(vec));
		return sb;
	}
	
	@Override
	public boolean isExpression() {
		return true;
	}

}
