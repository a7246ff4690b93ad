/*
 * Builds one column mapping for each expression in the source's column list, in list order. A
 * function-call entry gets source index -1. Every other entry maps to its own position, so the
 * third expression maps to index 2. The flag true is passed unchanged to the wrapper's
 * constructor.
 */
package LanneTro;

class ColumnMappedResultSet extends WrapperResultSet {

    public ColumnMappedResultSet(QueryResult qr, AbstractStatement stmt, RedisConnection2 con) throws Exception {
        super(qr, stmt, con, true);
    }

    @Override
    protected void initColumnMappings() throws FunctionException {
        ExpressionList fl = this.resultSource.getColumns();
        this.columnMappings = new WrapperResultSet.ColumnMapping[fl.size()];
        int size = fl.size();
        for (int count = 0; count < size; count++) {
            QualifiedObject f3 = (QualifiedObject) fl.get(count);
            // function calls have no source column
            if (f3 instanceof FunctionCall2) {
                this.columnMappings[count] = new WrapperResultSet.ColumnMapping(-1, f3.getName());
            } else {
                this.columnMappings[count] = new WrapperResultSet.ColumnMapping(count, f3.getName());
            }
        }
    }
}
