/*
 * Command node that holds a text string and copies it when cloned; visiting it does nothing.
 */
package GardeZa;

class CloneableCommand extends AbstractFieldNode {
	private String text = null;

	public CloneableCommand(String text) throws Exception {
		super(null);
		this.text = text;
	}

	private CloneableCommand() {
		super(null);
	}

	@Override
	public void visit(ExpressionVisitor visitor) throws Exception {
	}

	/**
	 * Uses the private constructor and then copyFrom, so the parent's state and the text are both
	 * copied.
	 */
	@Override
	public Object clone() {
		CloneableCommand clone = new CloneableCommand();
		clone.copyFrom(this);
		return clone;
	}

	@Override
	protected void copyFrom(AbstractFieldNode cloneFrom) {
		super.copyFrom(cloneFrom);
		CloneableCommand original = (CloneableCommand)cloneFrom;
		this.text = original.text;
	}
}
