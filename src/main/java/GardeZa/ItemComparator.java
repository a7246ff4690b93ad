/*
 * SchemaSynchronizer whose column type and size comparisons both always return 0, whatever the two
 * columns hold.
 */
package GardeZa;

class ItemComparator extends SchemaSynchronizer {
    public ItemComparator(AbstractJdbcConnection conn1, ValueSink conn2) {
        super(conn1, conn2);
    }

    @Override
    protected int compareTypes(Column sComp, Column dComp) {
        return 0;
    }

    @Override
    protected int compareSizes(Column sComp, Column dComp) {
        return 0;
    }
}
