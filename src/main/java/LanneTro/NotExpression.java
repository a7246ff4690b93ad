package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * It represents the Not operator: true where its operand is false. The tooltip is the alias of
 * the join's table when one is given.
 */
public class NotExpression extends BaseFunction implements StatusSource	{

  private StatusSource operand;
  private boolean negated;
  private String msg;

	public NotExpression(NegatedExpression operand, TreeNode3 parent, Constraint qBlock, boolean negated) {
		super("NOT", parent);
		this.negated=negated;
		setExpression(operand);

		// Without a query block or from item, msg stays null, so there is no tooltip and no forced
		// visibility.
		SqlIdentifier item = ((qBlock == null) ? null : qBlock.getFromItem());
		msg = (item == null) ? null : item.getAlias();
	}

	/**
	 * Flips the truth value: TRUE gives FALSE, FALSE gives TRUE, anything else is kept.
	 */
	protected Operator invert(Value opt) {
		return (TriStateValue.TRUE.equals(opt) ? TriStateValue.FALSE
			: TriStateValue.FALSE.equals(opt) ? TriStateValue.TRUE : (Operator) opt);
	}

	/**
	 * A null child sets the operand when there is none yet; otherwise the operand is replaced
	 * only when it is the child.
	 */
	@Override
	public void replaceChild(StatusSource child, StatusSource replacement) {
		if (operand == child) {
			operand = replacement;
		}
	}

	@Override
	public List<StatusSource> getChildren() {
		// Null rather than an empty list while there is no operand.
		if (operand == null) {
			return null;
		}
		List<StatusSource> result = new ArrayList<StatusSource>();
		result.add(operand);
		return result;
	}

	@Override
	public TreeNode3[] getSiblings() {
		// Needs an operand; with none set, this throws NullPointerException.
		return operand.getSiblings();
	}

	/**
	 * A condition is read outside the select list.
	 */
	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public boolean isSelected() {
		// A negated instance counts as selected whatever the base class says.
		return super.isSelected() || negated;
	}

	@Override
	public boolean isVisible() {
		// An alias forces visibility; without one the base class decides.
		return (msg != null) ? true : super.isVisible();
	}

	/**
	 * The alias of the join's table, or null.
	 */
	@Override
	public String getTooltip() {
		return msg;
	}

	@Override
	public void accept(DataSourceSession session) throws Exception {
		operand.accept(session);
	}

	@Override
	public Operator resolve(Context2 row) throws Exception {
		// Values other than TRUE and FALSE pass through invert unchanged.
		return invert(operand.resolve(row));
	}

	@Override
	public Operator resolveAlt(Context2 row) throws Exception {
		return invert(operand.resolveAlt(row));
	}

	@Override
	public boolean isConstant() {
		// Constant exactly when the operand is.
		return operand.isConstant();
	}

	@Override
	public boolean isNullable() {
		return false;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	/**
	 * A condition's column is a boolean of its own name.
	 */
	@Override
	protected ColumnInfo2 getFieldInfo() {
		return new ColumnInfo2(getName(), java.sql.Types.BOOLEAN, 1);
	}
}
