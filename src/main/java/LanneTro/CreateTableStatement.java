/*
 * Parses a CREATE TABLE statement with an optional IF NOT EXISTS clause, keeping the flag and
 * building the table identifier from the qualified name's parts. The parsing constructor passes
 * TABLE to update and then hands the rest to parseCreateTable; accept does nothing.
 */
package LanneTro;

public class CreateTableStatement extends AbstractStatement {

	private boolean ifNotExists = false; 

	public CreateTableStatement(ParentContext NO_CLAUSE) {
		super(NO_CLAUSE);
	}

	public boolean isIfNotExists() {
		return ifNotExists;
	}
	
	public void accept(QueryVisitor visitor) throws Exception {
	}
	
	public CreateTableStatement(KeyedHasher sqlBuff, ParentContext NO_CLAUSE) throws Exception {
		
		super(NO_CLAUSE);
		
		sqlBuff.getSecondResult();
		sqlBuff.update("TABLE");
		parseCreateTable(sqlBuff);
	}

	@Override
	public Object clone() {
		// Clone builds with a null context and relies on copyFrom, which copies ifNotExists after
		// the base state so the flag is not lost.
		CreateTableStatement clonedDdl = new CreateTableStatement(null);
		clonedDdl.copyFrom(this);
		return clonedDdl;
	}
	
	@Override
	protected void copyFrom(AbstractStatement clonedClause) {
		super.copyFrom(clonedClause);
		ifNotExists = ((CreateTableStatement) clonedClause).ifNotExists;
	}
	
	private void parseCreateTable(KeyedHasher sqlBuff) throws Exception {

		SqlToken firstToken = sqlBuff.getFirstResult();
		// IF is followed here by a required NOT and a required EXISTS.
		if (firstToken.equals("IF")) {
			
			sqlBuff.getSecondResult();
			sqlBuff.updateText("NOT");
			sqlBuff.updateText("EXISTS");
			ifNotExists = true;
			
			firstToken = sqlBuff.getFirstResult();
		}
		
		if (firstToken.isEmpty()) {
			throw sqlBuff.computeError(Messages3.getMessage("Expected table name but statement ended prematurely."));
		}
		String[] allParts = MetadataBinder.parseQualifiedName(sqlBuff, getContext());
		// Index 2 of the parsed qualified name is the table name, used also as the alias; indexes
		// 0 and 1 fill the first two identifier parts.
		tableName = allParts[2];
		
		table = new SqlIdentifier(allParts[0], allParts[1], tableName, tableName);
	}
}
