package LanneTro;

// Result type resolution for an aggregate function.
class SqlErrorMapper extends AggregateFunction {
	public SqlErrorMapper() {
		super(SUM_NAME);
	}

	@Override
	public int getResultType(FunctionCall2 call, AbstractValue expression) {
		SessionConfig info = call.getInfo();
		int typeCode;

		if ((info != null) && (info.getSession() != null)) {
			typeCode = info.getSession().getTypeCode();

			// -99 means no session-level type, so resolution continues from the expression.
			if (typeCode != -99)
				return typeCode;
		}

		// A bound resource gives its declared type directly.
		if (expression instanceof ResourceBinding) {
			return ((ResourceBinding) expression).getType().getTypeCode();
		} else if ((expression instanceof ColumnRef2)
				|| (expression instanceof FunctionCall2)) {
			info = ((QualifiedObject) expression).getInfo();

			if ((info != null) && (info.getSession() != null)) {
				typeCode = info.getSession().getTypeCode();

				// Widen small integer types.
				switch (typeCode) {
				// -6 widens to 4, and 4 and 5 widen to -5; other codes pass through.
				case -6:
					return 4;

				case 4:
				case 5:
					return -5;

				default:
					return typeCode;
				}
			}
		}

		// Used when neither the session nor the expression supplies a type.
		return getType();
	}
}
