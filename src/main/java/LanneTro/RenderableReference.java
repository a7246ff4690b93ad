/*
 * Column reference whose SQL text is the function call held in its settings. That call is
 * formatted as a one-item column list by the builder from SqlBuilder.getInstance. It always
 * reports ready and a cardinality of one.
 */
package LanneTro;

public class RenderableReference
	extends ColumnReference
	implements ConnectionHandle2
{

	public RenderableReference(FunctionCall2 call, TreeNode3 value, SqlIdentifier node) {
		super(call, value, node);
	}

	protected RenderableReference(RenderableReference other)
		throws Exception
	{
		super(other);
	}

	@Override
	protected AbstractValueNode duplicate2()
		throws Exception
	{
		return new RenderableReference(this);
	}

	@Override
	public StringBuilder appendTo(StringBuilder builder)
		throws Exception
	{
		SqlBuilder factory = SqlBuilder.getInstance();
		ExpressionList columnIds = new ExpressionList();
		// getSettings must hold a FunctionCall2, otherwise this cast throws ClassCastException.
		columnIds.add((FunctionCall2)getSettings());
		return builder.append(factory.formatColumns(columnIds));
	}

	@Override
	public boolean isReady()
	{
		return true;
	}

	@Override
	public int getCardinality()
	{
		// One function call stands for one value.
		return 1;
	}
}
