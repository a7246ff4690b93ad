/*
 * Holds one data source and one storage driver as public mutable fields.
 */
package LanneTro;

final class ValuePair2 {
    public DataSource source;
    public StorageDriver target;
}
