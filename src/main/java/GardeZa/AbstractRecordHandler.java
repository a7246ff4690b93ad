/*
 * Declares the callbacks a record handler must supply on top of ScriptCommandBase: start, close
 * and end notices by name, per-record and per-column metadata, and opening a named PgpKey entry
 * and reporting its result.
 */
package GardeZa;

abstract class AbstractRecordHandler extends ScriptCommandBase {

    public AbstractRecordHandler(Object owner) {
        super(owner);
    }

    public abstract void onStart(String name);

    public abstract void onRecord(String catalog, String schema, String name,
            int returnType, int dataType, String typeName,
            String description, String remarks, boolean required);

    public abstract PgpKey openEntry(String name);

    public abstract void onColumns(String catalog, String schema, String table,
            String column, String sqlType, String typeName, int precision, int scale);

    public abstract void onClose(String name);

    public abstract void onEnd(String name);

    public abstract void onResult(PgpKey entry, boolean hasKey, boolean isKeyRing);

}
