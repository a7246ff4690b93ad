package LanneTro;

/**
 * The connection info a DefaultRecordSource is built with; its users read no members of it.
 */
public class ConnectionInfo3 {
}
