package LanneTro;

/**
 * Combines record and event sinks and declares no members of its own.
 */
public interface ServiceContract extends RecordSink2, EventSink {
}
