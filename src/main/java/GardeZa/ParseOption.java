package GardeZa;

/**
 * Encapsulates a drop table statement.
 */
public class ParseOption extends AbstractFieldNode {

    private boolean ifExists = false;

    public boolean isIfExists() {
        return ifExists;
    }

    @Override
    public void visit(ExpressionVisitor expressionVisitor) throws Exception {
        // no-op
    }

    public ParseOption(SqlTranslator sqlTranslator){
        super(sqlTranslator);
    }

    public ParseOption(StatefulParser statefulParser, SqlTranslator sqlTranslator) throws Exception {
        super(sqlTranslator);
        // Steps back one token so that table name parsing starts at the token after the keyword.
        statefulParser.fetchPrevious();
        statefulParser.setFormat("TABLE");
        Token token = statefulParser.fetchNext();
        // An IF EXISTS prefix is consumed before the name, and the flag is recorded.
        if(token.equals("IF")){
            statefulParser.fetchPrevious();
            statefulParser.setLocale("EXISTS");
            ifExists = true;
            token = statefulParser.fetchNext();
        }
        if(token.isEnd()){
            throw statefulParser.createError(MessageBundle3.getMessage("Expected table name but statement ended prematurely."));
        }
        String[] expected = SourceUtil.parseQualifiedName(statefulParser, getOwner());
        alias = expected[2];
        fieldSpec = new TableRef(expected[0], expected[1], alias, alias);
    }

    @Override
    public Object clone(){
        ParseOption clone = new ParseOption(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(AbstractFieldNode source){
        super.copyFrom(source);
        ifExists = ((ParseOption) source).ifExists;
    }

}
