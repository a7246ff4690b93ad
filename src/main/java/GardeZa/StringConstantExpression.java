package GardeZa;

/**
 * A quoted string of an Expression2: yields its text whatever the arguments.
 */
class StringConstantExpression extends Expression2 {

	private String text;

	private int position;

	public StringConstantExpression(int pos, String text, int mode) {
		super(mode);
		this.position = pos;
		this.text = text;
	}

	@Override
	protected Object resolveParameter(String[] parameters) {
		return text;
	}

	@Override
	public int getPosition() {
		return position;
	}
}
