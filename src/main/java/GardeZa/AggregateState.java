package GardeZa;

/**
 * The running value of an aggregate over one group, with the number of values taken into it.
 * It is kept in the group's row in the place of the aggregate.
 */
class AggregateState extends ObjectValue {

    private long count = 0;

    public AggregateState(Object value) {
        // -99: no SQL type of its own, as for any ObjectValue made without one.
        super(value, -99);
    }

    /**
     * This counter has no synchronization, so increments from several threads can be lost.
     */
    public void increment() {
        count++;
    }

    public long getCount() {
        return count;
    }
}
