/*
 * Represents a DELETE statement built from a token source. The parsing constructor reads the table
 * after FROM, then either a WHERE EXISTS subquery or a general WHERE expression. Later conditions
 * are ANDed onto the existing one, and clone deep-copies both clauses.
 */
package LanneTro;

public class DeleteStatement 
	extends AbstractStatement
{
	private AbstractSelectQuery existsClause;
	private Expression whereExpr;

	@Override
	public void accept (ElementVisitor visitor)
		throws Exception
	{
	}	
	
	@Override
	public Expression getWhere() {
		return this.whereExpr;
	}
	
	
	@Override
	public void setWhere(Expression incomingExpr) {
		this.whereExpr = incomingExpr;
	}
	
	@Override
	public void addWhere(Expression incomingExpr) {
		if (this.whereExpr == null) {
			this.whereExpr = incomingExpr;
		} else {
			// The existing condition becomes the left operand, so repeated calls nest to the left:
			// a, then (a AND b), then ((a AND b) AND c).
			this.whereExpr = new LogicalExpression2(this.whereExpr, LogicalOp.And, incomingExpr);
		}
	}

	public DeleteStatement(ParentContext parent) {
		super(parent);
	}

	public DeleteStatement(KeyedHasher digest, ParentContext parent)
		throws Exception
	{
		super(parent);
		digest.update("DELETE");
		parseTable(digest);
		// The size saved here is restored unless the next two results are WHERE and EXISTS. That
		// way parseWhere starts from the state before those getSecondResult calls, even after a
		// lone WHERE.
		int mark = digest.getSize();
		if (digest.getSecondResult().equals("WHERE") && digest.getSecondResult().equals("EXISTS")) {
			this.existsClause = MetadataBinder.parseSubquery(digest, parent);
		} else {
			digest.setSize(mark);
			this.whereExpr  = MetadataBinder.parseWhere(digest, this); 
			MetadataBinder.checkEnd(this, digest);
		}
	}

	@Override
	public Object clone() {
		// The copy starts with no parent context; copyFrom then fills the inherited state and
		// clones both clauses.
		DeleteStatement cpyDelStmt = new DeleteStatement(null);
		cpyDelStmt.copyFrom(this);
		return cpyDelStmt;
	}

	// copy the clauses of another delete statement into this one
	@Override
	protected void copyFrom(AbstractStatement stmt) {
		super.copyFrom(stmt);
		DeleteStatement delStmt = (DeleteStatement)stmt;
		this.existsClause = (delStmt.existsClause == null) ? null : (AbstractSelectQuery) delStmt.existsClause.clone();
		this.whereExpr = (delStmt.whereExpr == null) ? null : (Expression) delStmt.whereExpr.clone();
	}

	private void parseTable(KeyedHasher digest)
		throws Exception
	{
		digest.updateText("FROM");
		String[] tbl = MetadataBinder.splitTableName(digest, context);
		// Index 2 of the parsed name holds the table; indexes 0 and 1 go to the table identifier as its
		// qualifiers.
		if (StringUtil.isEmpty(tbl[2])) {
			throw digest.computeError(ErrorFactory.format("Expected table name but statement ended prematurely."));
		}
		tableName = tbl[2];
		table = new SqlIdentifier(tbl[0], tbl[1], tableName, tableName);
	}

	public AbstractSelectQuery getExistsClause() {
		return existsClause;
	}

}
