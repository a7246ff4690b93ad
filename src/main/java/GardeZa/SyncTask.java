/*
 * Keyed update command whose three SQL builders all return null; it only checks for a sync table
 * name and refreshes column metadata.
 */
package GardeZa;

class SyncTask extends KeyedUpdateCommand {
    @Override
    protected boolean getSource() {
        return (this.query2.getSync() == null || this.query2.getSync().getTableRef() == null || this.query2.getSync().getTableRef().getName() == null) ? false : true;
    }

    @Override
    protected String buildSelectKeysSql(CloneableList<NamedEntity> cloneableList) throws Exception {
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
        // Loads the column spec only when the filters apply; without passthrough also fetches the operation name.
        formatDatetimeParams();
        if (applyFilters()) {
            this.columnSpec = getColumnSpec();
        }
        if (!this.connection.isQueryPassthrough()) {
            getOperationName();
        }
    }
}
