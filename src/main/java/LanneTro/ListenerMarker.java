package LanneTro;

/**
 * A marker interface extending ProtocolListener3.
 */
public interface ListenerMarker extends ProtocolListener3 {
    // marker interface
}
