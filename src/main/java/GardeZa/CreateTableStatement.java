/*
 * Represents a CREATE TABLE statement: the table reference kept as the field spec, an IF NOT
 * EXISTS flag, and a list of column definition nodes. The parsing constructor reads the table name
 * and then the column list from the parser, while the plain constructor leaves both empty so clone
 * can fill them. visit does nothing.
 */
package GardeZa;

/**
 * Encapsulates a create table statement.
 */
public class CreateTableStatement extends AbstractFieldNode {

    private CloneableList<QueryNode> columns = new CloneableList<>();
    private boolean ifNotExists = false;

    public boolean isIfNotExists() {
        return ifNotExists;
    }

    public CloneableList<QueryNode> getColumnDefinitions() {
        return columns;
    }

    public void setColumns(CloneableList<QueryNode> columns) {
        this.columns = columns;
    }

    public void setTable(TableRef table) {
        setFieldSpec(table);
    }

    @Override
    public void visit(ExpressionVisitor expressionVisitor) throws Exception {
        // no-op
    }

    public CreateTableStatement(SqlTranslator sqlTranslator){
        super(sqlTranslator);
    }

    public CreateTableStatement(StatefulParser statefulParser, SqlTranslator sqlTranslator) throws Exception {
        super(sqlTranslator);
        statefulParser.fetchPrevious();
        statefulParser.setFormat("TABLE");
        parseTableName(statefulParser);
        SourceUtil.parseColumnList(statefulParser, columns, owner);
    }

    private void parseTableName(StatefulParser statefulParser) throws Exception {
        Token token = statefulParser.fetchNext();
        // An IF token sets ifNotExists, and the token read after it must not be the end of input.
        if(token.equals("IF")){
            statefulParser.fetchPrevious();
            statefulParser.setLocale("NOT");
            statefulParser.setLocale("EXISTS");
            ifNotExists = true;
            token = statefulParser.fetchNext();
        }
        if(token.isEnd()){
            throw statefulParser.createError(MessageBundle3.getMessage("Expected table name but statement ended prematurely."));
        }
        // Parts 0 and 1 of the parsed name go into the TableRef, while part 2 is stored as the
        // alias and passed twice to the TableRef.
        String[] expected = SourceUtil.parseQualifiedName(statefulParser, getOwner());
        alias = expected[2];
        fieldSpec = new TableRef(expected[0], expected[1], alias, alias);
    }

    @Override
    public Object clone(){
        CreateTableStatement clone = new CreateTableStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(AbstractFieldNode source){
        super.copyFrom(source);
        CreateTableStatement csource = (CreateTableStatement) source;
        // The column list is cloned, so the copy's list is separate from the source's; a null list
        // stays null.
        columns = (csource.columns == null)? null : (CloneableList) csource.columns.clone();
        ifNotExists = csource.ifNotExists;
    }

}
