package GardeZa;

/**
 * A layer that may hang below another one; the walk up the parents ends at the root.
 */
public interface EventSink2 {
    /**
     * The sink this one reports to, or null at the top of the chain.
     */
    EventSink2 getParent();

    void setParent(EventSink2 parent);
}
