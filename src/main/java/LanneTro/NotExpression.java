package LanneTro;

/**
 * It represents the Not operator.
 */
public class NotExpression extends UnaryExpression implements TreeNode3	{

  private boolean negated;
  private String msg;

	public NotExpression(NegatedExpression operand, TreeNode3 parent, QueryBlock qBlock, boolean negated) {
		super("NOT", parent);
		this.negated=negated;
		setOperand(operand);

		SqlIdentifier item = ((qBlock == null) ? null : qBlock.getFromItem());
		msg = (item == null) ? null : item.getAlias();
	}

	/**
	 * Flips the truth value.
	 */
	@Override
	protected Operator invert(Operator opt) {
		return (opt.equals(TriStateValue.TRUE) ? TriStateValue.FALSE : TriStateValue.TRUE);
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public boolean isSelected() {
		return super.isSelected() || negated;
	}

	@Override
	public boolean isVisible() {
		return (msg != null) ? true : super.isVisible();
	}

	@Override
	public String getTooltip() {
		return msg;
	}

	@Override
	protected Operator evaluate(Operator opt) {
		return invert(opt);
	}

	@Override
	protected Column getColumn() {
		return null;
	}
}
