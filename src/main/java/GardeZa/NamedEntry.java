package GardeZa;

/**
 * Field node that only carries a name; it has no children to visit.
 */
public class NamedEntry extends AbstractFieldNode {
	private String name;

	public NamedEntry(String name, SqlTranslator mapper) {
		super(mapper);
		this.name = name;
	}
	
	public NamedEntry(StatefulParser stream, SqlTranslator mapper) throws Exception {
		super(mapper);
		// Skips the leading token; the one after it is the name.
		stream.nextToken();
		
		// Read name token.
		name = stream.nextToken().text;

		IdentifierParser.finishStatement(this, stream);
	}
	
	// Clone's private constructor.
	private NamedEntry(SqlTranslator mapper) {
		super(mapper);
	}
	
	public String getName() {
		return this.name;
	}

	/** The query that the statement names, run as it is against the memory cache. */
	public String getSql() {
		return getName();
	}
	
	@Override
	public void visit(ExpressionVisitor visitor) throws Exception {
		// Nothing to visit.
	}

	@Override
	public Object clone() {
		NamedEntry c = new NamedEntry(null);
		c.copyFrom(this);
		return c;		
	}
	
	@Override
	protected void copyFrom(AbstractFieldNode src) {
		super.copyFrom(src);
		// Throws ClassCastException if src is not a NamedEntry.
		NamedEntry ss = (NamedEntry) src; // throws
		this.name = ss.name;
	}
}
