package GardeZa;

class SyncTask extends KeyedUpdateCommand {
    @Override
    protected boolean hasTable() {
        // True only when target, its table and the table name are all present.
        return (this.target == null || this.target.getTable() == null || this.target.getTable().getName() == null) ? false : true;
    }

    @Override
    protected String buildSelectKeysSql(CloneableList<NamedEntity> cloneableList) throws Exception {
        // No SQL is built here; callers get null.
        return null;
    }

    @Override
    protected String buildUpdateSql(CloneableList<NamedEntity> cloneableList, Column[] columnArr) throws Exception {
        return null;
    }

    @Override
    protected String buildSql(CloneableList<NamedEntity> cloneableList) throws Exception {
        return null;
    }

    @Override
    protected void refreshColumns() throws Exception {
        // Reads the result only if one exists; eager options also fetch the operation name.
        prepare();
        if (hasResult()) {
            this.result = readResult();
        }
        if (!this.options.isLazy()) {
            getOperationName();
        }
    }
}
