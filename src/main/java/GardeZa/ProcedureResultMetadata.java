/*
 * Describes six result columns and converts between a DbSession row and an IndexInfo. parse reads
 * each column as a string by its descriptor index and expands the extra-info string into a
 * Hashtable with loadInfo. toNodes goes the other way: it lists the IndexInfo fields in the same
 * column order and passes the extra-info table through toXml.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.Vector;

class ProcedureResultMetadata extends ConfigParser {
    public static ColumnDescriptor2 catalogName = new ColumnDescriptor2(
        "CatalogName", 0);
    public static ColumnDescriptor2 schemaName = new ColumnDescriptor2(
        "SchemaName", 1);
    public static ColumnDescriptor2 procedureName = new ColumnDescriptor2(
        "ProcedureName", 2);
    public static ColumnDescriptor2 procedureType = new ColumnDescriptor2(
        "ProcedureType", 3);
    public static ColumnDescriptor2 description = new ColumnDescriptor2(
        "Description", 4);
    /**
     * Only extraInfo gives a type and size ("string", 65535); the other descriptors use the
     * two-argument constructor.
     */
    public static ColumnDescriptor2 extraInfo = new ColumnDescriptor2(
        "ExtraInfo", 5, "string", 65535);

    /**
     * Array order matches indexes 0 to 5 and the order in which toNodes adds values, so each
     * Vector position lines up with a column.
     */
    public static ColumnDescriptor2[] columns = {
        catalogName, schemaName, procedureName, procedureType, description, extraInfo
    };

    @Override
    public ColumnDescriptor2[] getOptions() {
        return columns;
    }

    @Override
    public Vector toNodes(Object value) {
        // The cast expects an IndexInfo such as parse returns; any other type throws
        // ClassCastException.
        IndexInfo result = (IndexInfo) value;
        Vector list = new Vector();
        list.add(result.getCatalogName());
        list.add(result.getSchemaName());
        list.add(result.getProcedureName());
        list.add(result.getProcedureType());
        list.add(result.getDescription());
        list.add(this.toXml(result.getExtraInfo()));
        return list;
    }

    @Override
    public Object parse(DbSession session) throws Exception {
        String catalogName = this.getStringValue(session, ProcedureResultMetadata.catalogName.index, null);
        String schemaName = this.getStringValue(session, ProcedureResultMetadata.schemaName.index, null);
        String procedureName = this.getStringValue(session, ProcedureResultMetadata.procedureName.index, null);
        String procedureType = this.getStringValue(session, ProcedureResultMetadata.procedureType.index, null);
        String description = this.getStringValue(session, ProcedureResultMetadata.description.index, null);
        String extraInfo = this.getStringValue(session, ProcedureResultMetadata.extraInfo.index, null);
        // Extra info arrives as one string and is expanded to a table before IndexInfo is built.
        Hashtable table = this.loadInfo(extraInfo);
        return new IndexInfo(catalogName, schemaName, procedureName, procedureType, description, table);
    }
}
